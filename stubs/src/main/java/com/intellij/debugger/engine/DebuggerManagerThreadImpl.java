// Stand-in for the host IDE's debugger manager thread; holds only what this project calls.
package com.intellij.debugger.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread on which a debug process's commands run, in order.
 */
public class DebuggerManagerThreadImpl {
  private static final ThreadLocal<DebuggerManagerThreadImpl> CURRENT = new ThreadLocal<>();
  private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(() -> {
      CURRENT.set(this);
      task.run();
    }, "DebuggerManagerThread");
    thread.setDaemon(true);
    return thread;
  });

  public static boolean isManagerThread() {
    return CURRENT.get() != null;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  void close() {
    executor.shutdownNow();
  }
}
