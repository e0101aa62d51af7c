// Stand-in for the host IDE's debugger settings; holds only what this project calls.
package com.intellij.debugger.settings;

public final class DebuggerSettings {
  public static final String SUSPEND_ALL = "SuspendAll";
  public static final String SUSPEND_THREAD = "SuspendThread";
  public static final String SUSPEND_NONE = "SuspendNone";

  private DebuggerSettings() { }
}
