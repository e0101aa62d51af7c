// Stand-in for the host IDE's application; holds only what this project calls.
package com.intellij.openapi.application;

import javax.swing.SwingUtilities;

public class Application {
  private final Object writeLock = new Object();

  public void runWriteAction(Runnable action) {
    synchronized (writeLock) {
      action.run();
    }
  }

  public boolean isUnitTestMode() {
    return Boolean.getBoolean("unit.test.mode");
  }

  public boolean isInternal() {
    return Boolean.getBoolean("internal.mode");
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }
}
