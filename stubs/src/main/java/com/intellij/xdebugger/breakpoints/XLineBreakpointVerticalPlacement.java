// Stand-in for the host IDE's line breakpoint placement; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

/** On its line, or between that line and the one above. */
public enum XLineBreakpointVerticalPlacement {
  ON_LINE, INTER_LINE
}
