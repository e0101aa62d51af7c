// Stand-in for the host IDE's debug session listener; holds only what this project calls.
package com.intellij.xdebugger;

import java.util.EventListener;

public interface XDebugSessionListener extends EventListener {
  default void breakpointsMuted(boolean muted) { }

  default void sessionResumed() { }

  default void sessionStopped() { }
}
