// Stand-in for the host IDE's process IO executor; holds only what this project calls.
package com.intellij.execution.process;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProcessIOExecutorService extends ThreadPoolExecutor {
  public static final ProcessIOExecutorService INSTANCE = new ProcessIOExecutorService();

  private ProcessIOExecutorService() {
    super(1, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
      Thread thread = new Thread(r, "Process I/O");
      thread.setDaemon(true);
      return thread;
    });
  }
}
