// Stand-in for the host IDE's breakpoint state; holds only what this project calls.
package com.intellij.xdebugger.impl.breakpoints;

public class BreakpointState {
}
