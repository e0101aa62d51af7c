// Stand-in for the host IDE's breakpoint attachment; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

/** Lives as long as its breakpoint and hears of each change to it. */
public interface XBreakpointAttachment {
  default void breakpointChanged() { }
}
