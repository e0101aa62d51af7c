// Stand-in for the host IDE's evaluation context; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;

/** Evaluates on the context's thread. */
public class EvaluationContextImpl {
  private final SuspendContextImpl mySuspendContext;
  private final StackFrameProxyImpl myFrameProxy;

  public EvaluationContextImpl(SuspendContextImpl suspendContext, StackFrameProxyImpl frameProxy) {
    mySuspendContext = suspendContext;
    myFrameProxy = frameProxy;
  }

  public DebugProcessImpl getDebugProcess() {
    return mySuspendContext.getDebugProcess();
  }

  public SuspendContextImpl getSuspendContext() {
    return mySuspendContext;
  }

  public StackFrameProxyImpl getFrameProxy() {
    return myFrameProxy;
  }
}
