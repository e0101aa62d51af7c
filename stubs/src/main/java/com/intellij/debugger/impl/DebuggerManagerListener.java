// Stand-in for the host IDE's debugger manager listener; holds only what this project calls.
package com.intellij.debugger.impl;

import java.util.EventListener;

public interface DebuggerManagerListener extends EventListener {
  default void sessionCreated(DebuggerSession session) { }

  default void sessionAttached(DebuggerSession session) { }

  default void sessionDetached(DebuggerSession session) { }

  default void sessionRemoved(DebuggerSession session) { }
}
