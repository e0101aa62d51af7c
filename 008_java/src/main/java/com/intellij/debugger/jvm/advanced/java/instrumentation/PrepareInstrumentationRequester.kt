/*
 * Handles the technical breakpoint hit when the debuggee requests instrumentation for a class. It
 * takes the class name from the first argument of the top frame and prepares instrumentation
 * parameters for that class. It then registers those parameters as waiting for installation and
 * mirrors them into the debuggee as a string table. Finally it forces the intercepted method to
 * return that table. On any failure it logs an error and stops early.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object PrepareInstrumentationRequester : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  /**
   * Only the event thread is suspended while the request is handled.
   */
  override fun getSuspendPolicy() = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    if (event == null) return false

    val suspendContext = action.suspendContext
    val stepThread = suspendContext?.eventThread
    // The argument uses slashes as separators, so "a/b/C" becomes "a.b.C"; a non-string argument
    // yields null.
    val className = ((event.thread().frame(0).argumentValues[0]) as? StringReference)
      ?.value()
      ?.replace("/", ".")

    if (className == null || suspendContext == null || stepThread == null) {
      Logger.getInstance(PrepareInstrumentationRequester::class.java).error(
        "Failed to process instrumentation request event: suspendContext=$suspendContext, stepThread=$stepThread, className=$className")
      return false
    }

    val debugProcess = suspendContext.debugProcess
    // The context on the top frame of the event thread is needed to create the mirrored table in
    // the debuggee.
    val evalContext = EvaluationContextImpl(suspendContext, stepThread.frame(0))

    val project = debugProcess.project
    val parametersForInstrumentation = prepareInstrumentationForClass(project, className, suspendContext)

    val instrumentationBreakpointManager = debugProcess.instrumentationBreakpointManager
    // Registration happens before mirroring, so the parameters stay registered even when the table
    // cannot be created.
    instrumentationBreakpointManager.addWaitingInstallationInfo(parametersForInstrumentation)

    val infoTable = mirrorStringTable(debugProcess, evalContext, parametersForInstrumentation.asStringTable())
    if (infoTable == null) {
      Logger.getInstance(PrepareInstrumentationRequester::class.java)
        .error("Failed to create instrumentation info table while processing instrumentation request for $className")
      return false
    }

    // The info table becomes the return value of the intercepted request method in the debuggee
    stepThread.forceEarlyReturn(infoTable)

    return false
  }
}
