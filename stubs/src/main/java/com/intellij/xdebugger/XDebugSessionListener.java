// Stand-in for the host IDE's debug session listener; holds only what this project calls.
package com.intellij.xdebugger;

public interface XDebugSessionListener {
  default void sessionResumed() {
  }

  default void sessionStopped() {
  }
}
