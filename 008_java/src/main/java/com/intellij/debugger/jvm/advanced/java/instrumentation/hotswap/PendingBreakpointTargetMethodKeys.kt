/*
 * Pairs a breakpoint with the set of method keys it targets.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.ui.breakpoints.Breakpoint

internal data class PendingBreakpointTargetMethodKeys(
    val breakpoint: Breakpoint<*>,
    val methodKeys: Set<String>
)
