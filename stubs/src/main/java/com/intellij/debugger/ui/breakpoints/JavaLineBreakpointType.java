// Stand-in for the host IDE's Java line breakpoint type; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointType;

public class JavaLineBreakpointType extends XBreakpointType {
  public JavaLineBreakpointType() {
    super("java-line");
  }
}
