// Stand-in for the host IDE's suspend context; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;

/** A stop of one thread (event set policy SUSPEND_EVENT_THREAD) or of the whole VM (SUSPEND_ALL). */
public class SuspendContextImpl {
  private final DebugProcessImpl myDebugProcess;
  private final int mySuspendPolicy;
  private final ThreadReferenceProxyImpl myThread;

  public SuspendContextImpl(DebugProcessImpl debugProcess, int suspendPolicy, ThreadReferenceProxyImpl thread) {
    myDebugProcess = debugProcess;
    mySuspendPolicy = suspendPolicy;
    myThread = thread;
  }

  public DebugProcessImpl getDebugProcess() {
    return myDebugProcess;
  }

  public int getSuspendPolicy() {
    return mySuspendPolicy;
  }

  public ThreadReferenceProxyImpl getThread() {
    return myThread;
  }
}
