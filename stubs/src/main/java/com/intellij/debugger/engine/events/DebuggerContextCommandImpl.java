// Stand-in for the host IDE's debugger context command; holds only what this project calls.
package com.intellij.debugger.engine.events;

import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;

public abstract class DebuggerContextCommandImpl extends SuspendContextCommandImpl {
  protected DebuggerContextCommandImpl(DebuggerContextImpl debuggerContext, ThreadReferenceProxyImpl customThread) {
    // customThread is ignored here, while the IDE's class uses it as the command's thread.
    super(debuggerContext.getSuspendContext());
  }

  @Override
  public final void contextAction(SuspendContextImpl suspendContext) throws Exception {
    threadAction(suspendContext);
  }

  public abstract void threadAction(SuspendContextImpl suspendContext);
}
