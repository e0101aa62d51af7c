// Stand-in for the host IDE's debug session; holds only what this project calls.
package com.intellij.xdebugger;

public interface XDebugSession {
  void addSessionListener(XDebugSessionListener listener);
}
