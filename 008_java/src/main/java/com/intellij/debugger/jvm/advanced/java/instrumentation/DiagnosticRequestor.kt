/*
 * Handles hits of a technical breakpoint through which the target VM reports that a breakpoint
 * cannot be instrumented. The message and breakpoint id come from the first two arguments of the
 * top frame. A warning is logged, and the instrumentation breakpoint manager is told
 * instrumentation is impossible for that id.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.IntegerValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object DiagnosticRequestor : FilteredRequestor {
    override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        if (event == null) return false

        // Destructuring needs at least two arguments: the message first, the id second.
        val (messageVal, idVal) = event.thread().frame(0).argumentValues
        // Without an integer id the failure cannot be tied to a breakpoint, so the event is
        // dropped.
        val id = (idVal as? IntegerValue)?.value() ?: return false
        val message = (messageVal as? StringReference)?.value() ?: "unknown error"

        val logger = Logger.getInstance(DiagnosticRequestor::class.java)
        logger.warn("Impossible to instrument breakpoint with id $id: $message")

        val debugProcess = action.suspendContext?.debugProcess
        val manager = debugProcess?.instrumentationBreakpointManager
        if (manager == null) {
            logger.error("Debug process or instrumentation breakpoint manager is null for id: $id")
        } else {
            manager.instrumentationIsImpossible(id)
        }

        return false
    }
}
