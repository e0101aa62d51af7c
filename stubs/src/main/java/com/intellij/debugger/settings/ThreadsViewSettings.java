// Stand-in for the host IDE's threads view settings; holds only what this project calls.
package com.intellij.debugger.settings;

public class ThreadsViewSettings {
  private static final ThreadsViewSettings ourInstance = new ThreadsViewSettings();

  public boolean SHOW_LINE_NUMBER = true;
  public boolean SHOW_CLASS_NAME = true;
  public boolean SHOW_PACKAGE_NAME = true;

  public static ThreadsViewSettings getInstance() {
    return ourInstance;
  }
}
