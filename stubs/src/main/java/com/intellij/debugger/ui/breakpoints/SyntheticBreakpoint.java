// Stand-in for the host IDE's synthetic breakpoint marker; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

public interface SyntheticBreakpoint {
}
