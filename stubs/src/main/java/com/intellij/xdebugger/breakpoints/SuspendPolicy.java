// Stand-in for the host IDE's breakpoint suspend policy; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

public enum SuspendPolicy {
  ALL, THREAD, NONE
}
