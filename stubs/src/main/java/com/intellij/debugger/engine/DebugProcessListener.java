// Stand-in for the host IDE's debug process listener; holds only what this project calls.
package com.intellij.debugger.engine;

import java.util.EventListener;

public interface DebugProcessListener extends EventListener {
  default void paused(SuspendContext suspendContext) { }

  default void processAttached(DebugProcess process) { }

  default void processDetached(DebugProcess process, boolean closedByUser) { }
}
