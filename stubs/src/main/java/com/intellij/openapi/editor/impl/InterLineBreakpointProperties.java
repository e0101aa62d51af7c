// Stand-in for the host IDE's inter-line breakpoint properties; holds only what this project calls.
package com.intellij.openapi.editor.impl;

public class InterLineBreakpointProperties {
  private final boolean myNoSuspend;

  /** noSuspend: the breakpoint put between lines does not suspend. */
  public InterLineBreakpointProperties(boolean noSuspend) {
    myNoSuspend = noSuspend;
  }

  public boolean isNoSuspend() {
    return myNoSuspend;
  }
}
