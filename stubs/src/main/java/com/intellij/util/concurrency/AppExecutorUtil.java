// Stand-in for the host IDE's shared executors; holds only what this project calls.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
  private static final ScheduledExecutorService ourScheduled = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "AppScheduledExecutor");
    thread.setDaemon(true);
    return thread;
  });

  private AppExecutorUtil() { }

  public static ScheduledExecutorService getAppScheduledExecutorService() {
    return ourScheduled;
  }
}
