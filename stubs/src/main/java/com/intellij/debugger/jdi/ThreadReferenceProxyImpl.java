// Stand-in for the host IDE's thread proxy; holds only what this project calls.
package com.intellij.debugger.jdi;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

public class ThreadReferenceProxyImpl {
  private final VirtualMachineProxyImpl myVirtualMachine;
  private final ThreadReference myThread;

  public ThreadReferenceProxyImpl(VirtualMachineProxyImpl virtualMachine, ThreadReference thread) {
    myVirtualMachine = virtualMachine;
    myThread = thread;
  }

  public ThreadReference getThreadReference() {
    return myThread;
  }

  public VirtualMachineProxyImpl getVirtualMachine() {
    return myVirtualMachine;
  }

  public StackFrameProxyImpl frame(int i) throws IncompatibleThreadStateException {
    // A new proxy is built on each call, so two calls for one index give distinct objects; the
    // IDE's proxy serves frames from a list it caches while the thread stays suspended.
    return new StackFrameProxyImpl(this, myThread.frame(i), myThread.frameCount() - i);
  }

  public int frameCount() throws IncompatibleThreadStateException {
    return myThread.frameCount();
  }

  public void forceEarlyReturn(Value value) throws IncompatibleThreadStateException, InvalidTypeException, ClassNotLoadedException {
    myThread.forceEarlyReturn(value);
  }

  public void popFrames(StackFrameProxyImpl stackFrame) throws IncompatibleThreadStateException {
    myThread.popFrames(stackFrame.getStackFrame());
  }

  public String name() {
    return myThread.name();
  }

  @Override
  public String toString() {
    return myThread.toString();
  }
}
