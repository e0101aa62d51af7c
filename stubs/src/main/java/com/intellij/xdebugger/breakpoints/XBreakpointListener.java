// Stand-in for the host IDE's breakpoint listener; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

import java.util.EventListener;

public interface XBreakpointListener<B extends XBreakpoint<?>> extends EventListener {
  default void breakpointAdded(B breakpoint) { }

  default void breakpointRemoved(B breakpoint) { }

  default void breakpointChanged(B breakpoint) { }
}
