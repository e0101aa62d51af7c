// Stand-in for the host IDE's suspend manager utilities; holds only what this project calls.
package com.intellij.debugger.engine;

import java.util.List;

public final class SuspendManagerUtil {
  private SuspendManagerUtil() { }

  /** The latest paused context with a thread to evaluate on. */
  public static SuspendContextImpl getContextForEvaluation(SuspendManager suspendManager) {
    List<SuspendContextImpl> contexts = suspendManager.getPausedContexts();
    for (int i = contexts.size() - 1; i >= 0; i--) {
      if (contexts.get(i).getThread() != null) return contexts.get(i);
    }
    return null;
  }
}
