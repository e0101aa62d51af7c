/*
 * Handles the breakpoint hit when instrumentation reports an internal error, reading the error
 * message, instrumentation ids and optional user-class bytecode from the arguments of the hit
 * method. It collects diagnostics for those ids from the process's instrumentation breakpoint
 * manager and reports one problem, classified by whether bytecode was passed.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails.AGENT_FAILED_TO_FINISH_INSTRUMENTATION
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails.INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.ArrayReference
import com.sun.jdi.ByteValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object InternalErrorDuringInstrumentationRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    event ?: return false

    val suspendContext = action.suspendContext
    val stepThread = suspendContext?.getEventThread()

    val breakpointThread = event.thread()

    // Frame 0 is the method that hit the breakpoint; its arguments are read by position (message,
    // ids, bytecode), and getOrNull yields null when fewer arguments exist.
    val args = breakpointThread.frame(0).argumentValues

    val errorMessage = (args.getOrNull(0) as? StringReference)?.value()
    val arrayOfInstrumentationIds = args.getOrNull(1)
    val ids = extractBreakpointIds(arrayOfInstrumentationIds)
    // Elements that are not byte values are dropped; the list is null when the third argument is
    // not an array.
    val bytecode = (args.getOrNull(2) as? ArrayReference)?.values?.mapNotNull { (it as? ByteValue)?.value() }

    // Without a suspend context, event thread or readable ids nothing can be reported, so the
    // event is only logged as an error.
    if (suspendContext == null || stepThread == null || ids == null) {
      Logger.getInstance(InternalErrorDuringInstrumentationRequestor::class.java).error("Failed to process fallback breakpoint event: suspendContext=${suspendContext}, stepThread=${stepThread}, ids=${ids?.joinToString(",")}")
      return false
    }

    val diagnostics = suspendContext.debugProcess.instrumentationBreakpointManager.getDiagnosticsForInstrumentationIds(ids)
    // Passed bytecode classifies the error as the instrumented user class becoming invalid;
    // without it the agent is taken to have failed to finish instrumentation.
    val details = if (bytecode != null) INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID else AGENT_FAILED_TO_FINISH_INSTRUMENTATION
    reportInstrumentationProblem(
      logger = Logger.getInstance(InternalErrorDuringInstrumentationRequestor::class.java),
      message = """Internal error from instrumentation with ids ${ids.joinToString(",")}: $errorMessage""",
      e = null,
      diagnostics = diagnostics,
      statisticsDetail = details,
      userClassBytecode = bytecode,
    )
    // Both paths through this method return false.
    return false
  }
}
