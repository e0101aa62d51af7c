// Stand-in for the host IDE's stack frame proxy; holds only what this project calls.
package com.intellij.debugger.jdi;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;

public class StackFrameProxyImpl {
  private final ThreadReferenceProxyImpl myThread;
  private StackFrame myStackFrame;
  private final int myFrameFromBottomIndex;

  public StackFrameProxyImpl(ThreadReferenceProxyImpl thread, StackFrame stackFrame, int frameFromBottomIndex) {
    myThread = thread;
    myStackFrame = stackFrame;
    myFrameFromBottomIndex = frameFromBottomIndex;
  }

  public ThreadReferenceProxyImpl threadProxy() {
    return myThread;
  }

  public VirtualMachineProxyImpl getVirtualMachine() {
    return myThread.getVirtualMachine();
  }

  /** The JDI frame, read again when the thread ran since, as it does for a method invocation. */
  public StackFrame getStackFrame() {
    try {
      myStackFrame.thread();
    }
    catch (InvalidStackFrameException e) {
      try {
        myStackFrame = myThread.getThreadReference().frame(myThread.frameCount() - myFrameFromBottomIndex);
      }
      catch (IncompatibleThreadStateException notSuspended) {
        throw e;
      }
    }
    return myStackFrame;
  }

  public Location location() {
    return getStackFrame().location();
  }

  public boolean isBottom() {
    return myFrameFromBottomIndex == 1;
  }
}
