// Stand-in for the host IDE's debug process of a session; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public abstract class XDebugProcess {
  public abstract XDebuggerEditorsProvider getEditorsProvider();

  /** Lets the paused debuggee run on. */
  public void resume() {
  }

  public void stop() {
  }
}
