// Stand-in for the host IDE's debug process listener adapter; holds only what this project calls.
package com.intellij.debugger.engine;

public abstract class DebugProcessAdapterImpl implements DebugProcessListener {
  @Override
  public final void paused(SuspendContext suspendContext) {
    paused((SuspendContextImpl)suspendContext);
  }

  public void paused(SuspendContextImpl suspendContext) { }
}
