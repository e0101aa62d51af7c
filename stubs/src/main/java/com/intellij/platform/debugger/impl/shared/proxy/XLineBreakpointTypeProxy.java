// Stand-in for the host IDE's frontend line breakpoint type; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public class XLineBreakpointTypeProxy {
  /** The type the toggle actions put; its expressions are edited in plain documents. */
  public static final XLineBreakpointTypeProxy LINE = new XLineBreakpointTypeProxy("line", new XDebuggerEditorsProvider() { });
  private final String myId;
  private final XDebuggerEditorsProvider myEditorsProvider;

  public XLineBreakpointTypeProxy(String id, XDebuggerEditorsProvider editorsProvider) {
    myId = id;
    myEditorsProvider = editorsProvider;
  }

  public String getId() {
    return myId;
  }

  public XDebuggerEditorsProvider getEditorsProvider() {
    return myEditorsProvider;
  }
}
