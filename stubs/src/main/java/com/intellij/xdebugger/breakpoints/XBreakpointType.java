// Stand-in for the host IDE's breakpoint type; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointType {
  private final String myId;

  protected XBreakpointType(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}
