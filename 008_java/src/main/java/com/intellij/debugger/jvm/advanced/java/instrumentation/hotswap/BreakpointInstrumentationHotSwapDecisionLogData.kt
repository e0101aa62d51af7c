/*
 * Bundles the inputs of one breakpoint-instrumentation hot-swap decision and reports them to the
 * statistics collector in a single call. Callers build the record with the trigger, the decision,
 * its cause, the stack state and an optional stack check result. They then call log, optionally
 * passing a suspend-all evaluation duration. log derives kind and language from the breakpoints
 * and flattens the stack check timings into separate fields.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecision
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecisionCause
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapTrigger
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackCheckNotCompletedReason
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStatisticsCollector
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.openapi.project.Project

internal data class BreakpointInstrumentationHotSwapDecisionLogData(
    val project: Project,
    val breakpoints: Collection<Breakpoint<*>>,
    val trigger: BreakpointInstrumentationHotSwapTrigger,
    val decision: BreakpointInstrumentationHotSwapDecision,
    val reason: BreakpointInstrumentationHotSwapDecisionCause,
    val stackCheckResult: BreakpointMethodStackCheckResult?,
    val stackState: BreakpointInstrumentationStackState,
    val stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason,
    val installedPendingRequestors: Int?,
    val retryIndex: Int?,
) {
    /**
     * The suspend-all duration is not part of the record, so it defaults to null when the caller
     * has none.
     */
    fun log(suspendAllEvaluationDurationMs: Long? = null) {
        // Kind and language are derived once for the whole breakpoint collection, not per
        // breakpoint.
        val statisticsInfo = collectBreakpointInstrumentationStatisticsInfo(breakpoints)
        // Duplicates count once in affectedBreakpoints, so a collection holding the same
        // breakpoint twice reports 1. All four stack-check values become null when
        // stackCheckResult is null.
        BreakpointInstrumentationStatisticsCollector.logHotSwapDecision(
            project = project,
            kind = statisticsInfo.kind,
            language = statisticsInfo.language,
            affectedBreakpoints = breakpoints.distinct().size,
            trigger = trigger,
            decision = decision,
            reason = reason,
            stackState = stackState,
            stackCheckNotCompletedReason = stackCheckNotCompletedReason,
            installedPendingRequestors = installedPendingRequestors,
            currentThreadJdiScanDurationMs = stackCheckResult?.currentThreadJdiScanDurationMs,
            helperScanDurationMs = stackCheckResult?.helperScanDurationMs,
            incompleteStacksJdiRecheckDurationMs = stackCheckResult?.incompleteStacksJdiRecheckDurationMs,
            jdiStacksToRecheck = stackCheckResult?.jdiStacksToRecheck,
            suspendAllEvaluationDurationMs = suspendAllEvaluationDurationMs,
            retryIndex = retryIndex,
        )
    }
}
