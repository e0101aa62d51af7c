// Stand-in for the host IDE's stack frame proxy; holds only what this project calls.
package com.intellij.debugger.jdi;

import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;

public class StackFrameProxyImpl {
  private final ThreadReferenceProxyImpl myThread;
  private final StackFrame myStackFrame;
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

  public StackFrame getStackFrame() {
    return myStackFrame;
  }

  public Location location() {
    return myStackFrame.location();
  }

  public boolean isBottom() {
    return myFrameFromBottomIndex == 1;
  }
}
