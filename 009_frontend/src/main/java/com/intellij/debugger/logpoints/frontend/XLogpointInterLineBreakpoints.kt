/*
 * Answers two questions about a line breakpoint proxy: whether another inter-line breakpoint of
 * the same type already sits on its line, and whether it can act as a logpoint, which needs a
 * no-suspend policy plus an editors provider from the factory or the breakpoint itself.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.debugger.logpoints.shared.XLogpointEditorsProviderFactory
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement

object XLogpointInterLineBreakpoints {
  fun hasLogpointAtSamePosition(breakpoint: XLineBreakpointProxy): Boolean {
    val file = breakpoint.file
    val interLineBreakpointsAboveLine = file?.let { 
      XDebugManagerProxy.getInstance().getBreakpointManagerProxy(breakpoint.project).findBreakpointsAtLine(
        breakpoint.type,
        it,
        breakpoint.line,
        XLineBreakpointVerticalPlacement.INTER_LINE)
    } ?: emptyList()
    // The breakpoint itself is excluded, so a lone breakpoint gives false, and a breakpoint with
    // no file gives false through the empty list.
    return interLineBreakpointsAboveLine.any { it != breakpoint }
  }
}

/**
 * A logpoint never suspends, and its prompt needs an editors provider.
 */
internal fun canBeLogpoint(breakpoint: XLineBreakpointProxy): Boolean =
  breakpoint.suspendPolicy == SuspendPolicy.NONE &&
  (XLogpointEditorsProviderFactory.getEditorsProvider(breakpoint) ?: breakpoint.editorsProvider) != null
