// Stand-in for the host IDE's debugger support; holds only what this project calls.
package com.intellij.xdebugger.impl;

public class DebuggerSupport {
  public static final DebuggerSupport INSTANCE = new DebuggerSupport();
}
