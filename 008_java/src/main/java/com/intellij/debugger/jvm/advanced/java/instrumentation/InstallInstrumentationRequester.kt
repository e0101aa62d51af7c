/*
 * Handles hits of a technical breakpoint through which the target VM announces installed
 * instrumentation. The top frame's first argument is the class loader and the second encodes the
 * instrumented breakpoint ids. Both are passed with the suspend context to the instrumentation
 * breakpoint manager, which resolves the installation status.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.event.LocatableEvent

internal object InstallInstrumentationRequester : FilteredRequestor, InstrumentedTechnicalBreakpoint {
    override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        if (event == null) return false

        val suspendContext = action.suspendContext
        val stepThread = suspendContext?.eventThread
        val argumentValues = event.thread().frame(0).argumentValues
        // Too few arguments, or a first argument that is not a class loader, ends processing
        // silently, with no log.
        val classloader = argumentValues.getOrNull(0) as? ClassLoaderReference ?: return false
        // A null result here is treated as a malformed event and logged as an error below.
        val instrumentedIds = extractBreakpointIds(argumentValues.getOrNull(1))

        val logger = Logger.getInstance(InstallInstrumentationRequester::class.java)
        if (instrumentedIds == null || suspendContext == null || stepThread == null) {
            logger.error("Failed to process instrumentation request event: suspendContext=$suspendContext, stepThread=$stepThread, instrumentedIds=$instrumentedIds")
            return false
        }
        suspendContext.debugProcess.instrumentationBreakpointManager.resolveInstallationStatus(
            suspendContext,
            instrumentedIds,
            classloader
        )

        return false
    }
}
