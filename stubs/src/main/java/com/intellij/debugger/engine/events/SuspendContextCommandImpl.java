// Stand-in for the host IDE's suspend context command; holds only what this project calls.
package com.intellij.debugger.engine.events;

import com.intellij.debugger.engine.SuspendContextImpl;

public abstract class SuspendContextCommandImpl extends DebuggerCommandImpl {
  private final SuspendContextImpl mySuspendContext;

  protected SuspendContextCommandImpl(SuspendContextImpl suspendContext) {
    mySuspendContext = suspendContext;
  }

  public SuspendContextImpl getSuspendContext() {
    return mySuspendContext;
  }

  @Override
  protected void action() throws Exception {
    if (mySuspendContext != null && !mySuspendContext.isResumed()) contextAction(mySuspendContext);
  }

  public void contextAction(SuspendContextImpl suspendContext) throws Exception { }
}
