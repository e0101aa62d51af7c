// Stand-in for the host IDE's hot swap listener; holds only what this project calls.
package com.intellij.debugger.impl.hotswap;

import com.intellij.debugger.impl.DebuggerSession;

import java.util.Set;

public interface JvmHotSwapListener {
  default void beforeHotSwap(DebuggerSession session, Set<String> classNames) { }

  default void afterHotSwap(DebuggerSession session, Set<String> reloadedClassNames, Set<String> failedClassNames) { }
}
