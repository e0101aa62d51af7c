// Stand-in for the host IDE's debugger messages; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.DynamicBundle;

public final class XDebuggerBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(XDebuggerBundle.class, "messages.XDebuggerBundle");

  private XDebuggerBundle() {
  }

  public static String message(String key, Object... params) {
    return BUNDLE.getMessage(key, params);
  }
}
