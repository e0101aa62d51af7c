// Stand-in for the host IDE's suspend context; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.sun.jdi.ThreadReference;

/**
 * A debuggee paused by an event in {@code thread}; evaluations run in that thread.
 */
public class SuspendContextImpl {
  private final DebugProcessImpl debugProcess;
  private final ThreadReferenceProxyImpl thread;

  public SuspendContextImpl(DebugProcessImpl debugProcess, ThreadReference thread) {
    this.debugProcess = debugProcess;
    this.thread = new ThreadReferenceProxyImpl(thread);
  }

  public DebugProcessImpl getDebugProcess() {
    return debugProcess;
  }

  public ThreadReferenceProxyImpl getThread() {
    return thread;
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    return debugProcess.getManagerThread();
  }
}
