// Stand-in for the host IDE's debug session; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  XSourcePosition getCurrentPosition();

  void addSessionListener(XDebugSessionListener listener);

  /** The listener is dropped when {@code parentDisposable} is disposed. */
  void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable);

  void resume();

  void stop();
}
