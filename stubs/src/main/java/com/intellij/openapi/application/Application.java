// Stand-in for the host IDE's application; holds only what this project calls.
package com.intellij.openapi.application;

public class Application {
  private final Object writeLock = new Object();

  public void runWriteAction(Runnable action) {
    synchronized (writeLock) {
      action.run();
    }
  }
}
