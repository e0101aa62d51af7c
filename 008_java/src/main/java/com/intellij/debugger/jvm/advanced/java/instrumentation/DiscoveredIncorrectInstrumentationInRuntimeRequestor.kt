/*
 * Handles hits of a technical breakpoint through which instrumented code reports at runtime that
 * its instrumentation is incorrect. The exception message and instrumentation id are read from the
 * top frame's first two arguments. The id is looked up among installed instrumentation states. The
 * first report for a state marks its outcome and sends a statistics detail. Every hit with a valid
 * id is reported with whatever diagnostic the state holds.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.IntegerValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object DiscoveredIncorrectInstrumentationInRuntimeRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
    override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        if (event == null) return false

        val suspendContext = action.suspendContext
        val stepThread = suspendContext?.eventThread
        val (exceptionMessageValue, instrumentationIdValue) = event.thread().frame(0).argumentValues
        val exceptionMessage = (exceptionMessageValue as? StringReference)?.value()
        val id = (instrumentationIdValue as? IntegerValue)?.value()

        val logger = Logger.getInstance(DiscoveredIncorrectInstrumentationInRuntimeRequestor::class.java)
        // All three are required; if any is missing, the event is logged as an error and nothing
        // is marked.
        if (suspendContext == null || stepThread == null || id == null) {
            logger.error("Failed to process fallback breakpoint event: suspendContext=$suspendContext, stepThread=$stepThread, id=$id")
            return false
        }

        val discoveredInstrumentationBreakpointState = suspendContext.debugProcess
            .instrumentationBreakpointManager
            .getInstalledInstrumentationState(id)
        // Only the first hit per state feeds statistics: the first one sets
        // RUNTIME_INCORRECT_INSTRUMENTATION and passes INCORRECT_INSTRUMENTATION_IN_RUNTIME. A
        // second hit for the same id finds the result already set and passes a null detail. An
        // unknown id also gets a null detail.
        val shouldReport = discoveredInstrumentationBreakpointState != null &&
            discoveredInstrumentationBreakpointState.hitStatisticsResult == null
        if (shouldReport) {
            discoveredInstrumentationBreakpointState.hitStatisticsResult =
                BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION
        }
        // Reported even when no state matches the id, with an empty diagnostics list.
        reportInstrumentationProblem(
            logger = logger,
            message = "Incorrect instrumentation for breakpoint with id $id: $exceptionMessage",
            e = null,
            diagnostics = listOfNotNull(discoveredInstrumentationBreakpointState?.diagnostic),
            statisticsDetail = BreakpointInstrumentationFailDetails.INCORRECT_INSTRUMENTATION_IN_RUNTIME.takeIf { shouldReport }
        )

        return false
    }
}
