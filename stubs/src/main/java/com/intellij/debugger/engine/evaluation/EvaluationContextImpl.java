// Stand-in for the host IDE's evaluation context; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SuspendContextImpl;

public class EvaluationContextImpl {
  private final SuspendContextImpl suspendContext;

  public EvaluationContextImpl(SuspendContextImpl suspendContext) {
    this.suspendContext = suspendContext;
  }

  public SuspendContextImpl getSuspendContext() {
    return suspendContext;
  }

  public DebugProcessImpl getDebugProcess() {
    return suspendContext.getDebugProcess();
  }
}
