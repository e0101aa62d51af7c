// Stand-in for the host IDE's breakpoint properties; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
}
