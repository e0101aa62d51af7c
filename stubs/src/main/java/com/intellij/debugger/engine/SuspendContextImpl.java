// Stand-in for the host IDE's suspend context; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.request.EventRequest;

/** A stop of one thread (event set policy SUSPEND_EVENT_THREAD) or of the whole VM (SUSPEND_ALL). */
public class SuspendContextImpl implements SuspendContext {
  private final DebugProcessImpl myDebugProcess;
  private final int mySuspendPolicy;
  private final ThreadReferenceProxyImpl myThread;
  private volatile boolean myResumed;

  public SuspendContextImpl(DebugProcessImpl debugProcess, int suspendPolicy, ThreadReferenceProxyImpl thread) {
    myDebugProcess = debugProcess;
    mySuspendPolicy = suspendPolicy;
    myThread = thread;
  }

  public DebugProcessImpl getDebugProcess() {
    return myDebugProcess;
  }

  public VirtualMachineProxyImpl getVirtualMachineProxy() {
    return myDebugProcess.getVirtualMachineProxy();
  }

  @Override
  public int getSuspendPolicy() {
    return mySuspendPolicy;
  }

  public ThreadReferenceProxyImpl getThread() {
    return myThread;
  }

  /**
   * In this stub the event thread is always the context's thread, whereas in the IDE a context's
   * thread can be switched away from the thread that hit the event.
   */
  public ThreadReferenceProxyImpl getEventThread() {
    return myThread;
  }

  public StackFrameProxyImpl getFrameProxy() {
    try {
      return myThread == null || myThread.frameCount() == 0 ? null : myThread.frame(0);
    }
    catch (IncompatibleThreadStateException e) {
      return null;
    }
  }

  public boolean suspends(ThreadReferenceProxyImpl thread) {
    return !myResumed && (mySuspendPolicy == EventRequest.SUSPEND_ALL || thread == myThread);
  }

  public boolean isResumed() {
    return myResumed;
  }

  /** Resumes what this context suspended. */
  public void resume() {
    if (myResumed) return;
    myResumed = true;
    if (mySuspendPolicy == EventRequest.SUSPEND_ALL) getVirtualMachineProxy().resume();
    else if (mySuspendPolicy == EventRequest.SUSPEND_EVENT_THREAD) myThread.getThreadReference().resume();
  }
}
