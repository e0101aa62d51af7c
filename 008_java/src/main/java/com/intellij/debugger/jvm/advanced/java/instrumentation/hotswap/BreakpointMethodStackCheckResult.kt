/*
 * Holds the outcome of checking whether a breakpoint's method is on a thread stack, with an
 * optional reason the check did not complete and optional scan timings and recheck counts.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackCheckNotCompletedReason
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState

/**
 * As a data class it compares by every field, so a result that carries timings is not equal to
 * notPresent or present even when its stack state matches.
 */
internal data class BreakpointMethodStackCheckResult(
  val stackState: BreakpointInstrumentationStackState,
  val stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason =
    BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
  val currentThreadJdiScanDurationMs: Long? = null,
  val helperScanDurationMs: Long? = null,
  val incompleteStacksJdiRecheckDurationMs: Long? = null,
  val jdiStacksToRecheck: Int? = null,
) {
  companion object {
    /**
     * Shared instances hold only a stack state, so all durations and counts stay null.
     */
    val notPresent = BreakpointMethodStackCheckResult(
      BreakpointInstrumentationStackState.NO_METHOD_IN_STACK
    )
    val present = BreakpointMethodStackCheckResult(
      BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK
    )
  }
}
