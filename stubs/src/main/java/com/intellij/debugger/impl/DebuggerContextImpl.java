// Stand-in for the host IDE's debugger context; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.DebuggerManagerThreadImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;

public final class DebuggerContextImpl {
  private final DebuggerSession mySession;
  private final SuspendContextImpl mySuspendContext;
  private final ThreadReferenceProxyImpl myThreadProxy;
  private final StackFrameProxyImpl myFrameProxy;

  private DebuggerContextImpl(DebuggerSession session, SuspendContextImpl suspendContext, ThreadReferenceProxyImpl threadProxy, StackFrameProxyImpl frameProxy) {
    mySession = session;
    mySuspendContext = suspendContext;
    myThreadProxy = threadProxy;
    myFrameProxy = frameProxy;
  }

  public static DebuggerContextImpl createDebuggerContext(DebuggerSession session, SuspendContextImpl suspendContext,
                                                          ThreadReferenceProxyImpl threadProxy, StackFrameProxyImpl frameProxy) {
    return new DebuggerContextImpl(session, suspendContext, threadProxy, frameProxy);
  }

  /**
   * Does nothing in this stub; the IDE's context computes and caches its source position and
   * context element in this call.
   */
  public void initCaches() { }

  public DebuggerSession getDebuggerSession() {
    return mySession;
  }

  public DebugProcessImpl getDebugProcess() {
    return mySession == null ? null : mySession.getProcess();
  }

  public SuspendContextImpl getSuspendContext() {
    return mySuspendContext;
  }

  public ThreadReferenceProxyImpl getThreadProxy() {
    return myThreadProxy;
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    DebugProcessImpl process = getDebugProcess();
    return process == null ? null : process.getManagerThread();
  }

  public EvaluationContextImpl createEvaluationContext() {
    return mySuspendContext == null ? null : new EvaluationContextImpl(mySuspendContext, myFrameProxy);
  }
}
