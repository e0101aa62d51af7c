// Stand-in for the host IDE's debugger statistics counters; holds only what this project calls.
package com.intellij.debugger.statistics;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.openapi.util.Key;

/** Counters kept in the debug process's user data. */
public final class StatisticsStorage {
  private StatisticsStorage() { }

  public static void incrementCounter(DebugProcess process, Key<Long> key) {
    synchronized (process) {
      Long value = process.getUserData(key);
      process.putUserData(key, value == null ? 1L : value + 1);
    }
  }

  public static long collectAndClearCounter(DebugProcess process, Key<Long> key) {
    synchronized (process) {
      Long value = process.getUserData(key);
      process.putUserData(key, null);
      return value == null ? 0 : value;
    }
  }
}
