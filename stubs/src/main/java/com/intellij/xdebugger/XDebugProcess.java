// Stand-in for the host IDE's debug process (UI side); holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(XDebugSession session) {
    mySession = session;
  }

  public XDebugSession getSession() {
    return mySession;
  }

  public abstract XDebuggerEditorsProvider getEditorsProvider();

  /** Lets the paused debuggee run on. */
  public void resume() {
  }

  public void stop() {
  }
}
