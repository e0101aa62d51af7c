// Stand-in for the host IDE's application manager; holds only what this project calls.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application ourApplication = new Application();

  private ApplicationManager() { }

  public static Application getApplication() {
    return ourApplication;
  }
}
