// Stand-in for the host IDE's application holder; holds only what this project calls.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static final Application application = new Application();

  public static Application getApplication() {
    return application;
  }
}
