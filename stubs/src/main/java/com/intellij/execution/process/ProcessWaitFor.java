// Stand-in for the host IDE's process waiter; holds only what this project calls.
package com.intellij.execution.process;

/** Reports the process exit to its handler unless detached first. */
public class ProcessWaitFor {
  private volatile boolean myDetached;

  public ProcessWaitFor(Process process, BaseProcessHandler<?> handler) {
    handler.executeTask(() -> {
      try {
        int exitCode = process.waitFor();
        if (!myDetached) handler.onOsProcessTerminated(exitCode);
      }
      catch (InterruptedException ignored) {
      }
    });
  }

  public void detach() {
    myDetached = true;
  }
}
