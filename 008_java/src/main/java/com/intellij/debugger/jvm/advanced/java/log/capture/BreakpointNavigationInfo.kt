/*
 * Navigation target for output of a logging breakpoint: the breakpoint, its source position and an
 * optional captured stack.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.jvm.advanced.java.OfflineStack
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

internal data class BreakpointNavigationInfo(val breakpoint: XBreakpointBase<*, *, *>,
                                    val position: XSourcePosition,
                                    val stackTrace: OfflineStack? = null) : NavigationInfo {
  init {
    // An empty stack is rejected, so absence has to be expressed as null.
    require(stackTrace == null || stackTrace.isNotEmpty()) { "must have at least one frame or be null" }
  }

  override val outputKind: OutputKind
    get() = OutputKind.LOGGING_BREAKPOINT
}
