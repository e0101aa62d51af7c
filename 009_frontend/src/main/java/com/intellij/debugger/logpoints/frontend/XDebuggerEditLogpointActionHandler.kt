package com.intellij.debugger.logpoints.frontend

import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import com.intellij.xdebugger.impl.actions.XDebuggerEditBreakpointActionHandler
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class XDebuggerEditLogpointActionHandler : XDebuggerEditBreakpointActionHandler() {
  /**
   * Always edits the inter-line breakpoint, matching where ToggleLogpointAction places logpoints.
   */
  override fun getSelectedBreakpointPlacement(): XLineBreakpointVerticalPlacement {
    return XLineBreakpointVerticalPlacement.INTER_LINE
  }
}
