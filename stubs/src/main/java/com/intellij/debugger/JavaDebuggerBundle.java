// Stand-in for the host IDE's Java debugger messages; holds only what this project calls.
package com.intellij.debugger;

import com.intellij.DynamicBundle;

public final class JavaDebuggerBundle {
  private static final DynamicBundle ourBundle = new DynamicBundle(JavaDebuggerBundle.class, "messages.JavaDebuggerBundle");

  private JavaDebuggerBundle() { }

  public static String message(String key, Object... params) {
    return ourBundle.getMessage(key, params);
  }
}
