package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.SuspendManagerUtil
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.DebuggerContextCommandImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.impl.DebuggerContextImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.restoreClassicBreakpointRequest
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint

/**
 * Position of the generated class name within an instrumentation info table row; the trailing
 * digits of that name are read as an instrumentation id.
 */
private const val instrumentationInfoTableFragmentClassNameIndex = 3

internal fun fallbackToClassicBreakpointsAfterFailedHotSwap(
  debugProcess: DebugProcessImpl,
  hotSwapState: Map<String, HotSwapInstrumentationTransactionStatePerClass>,
) {
  val requestManager = debugProcess.requestsManager
  // Every breakpoint the transaction touched: previously installed ones, pending ones and the
  // requestors of prepared results. Distinct, so each gets one classic request.
  val breakpoints =
    hotSwapState.values.asSequence()
      .flatMap {
        it.previousIdeStates.keys.asSequence() +
        it.pendingBreakpointsToClear.asSequence() +
        it.preparedResults.asSequence().mapNotNull { result -> result.compilationData.originalRequestor }
      }
      .filterIsInstance<Breakpoint<*>>()
      .distinct()
      .toList()
  // Previous IDE state per breakpoint, passed along so the classic request can be restored from
  // it; breakpoints without an entry get null.
  val previousInstrumentationStates =
    hotSwapState.values.asSequence()
      .flatMap { transactionState ->
        transactionState.previousIdeStates.entries.asSequence()
      }
      .mapNotNull { (requestor, state) ->
        (requestor as? Breakpoint<*>)?.let { it to state }
      }
      .toMap()

  // The VM stays suspended while requests are deleted and recreated; the finally block resumes it
  // even if a restore throws.
  debugProcess.virtualMachineProxy.suspend()

  try {
    // Hit requestors and pending instrumentation requests are removed before classic requests are
    // restored.
    hotSwapState.values.forEach { transactionState ->
      transactionState.previousIdeStates.values.forEach { previousState ->
        previousState.hitRequestor?.let { hitBreakpoint ->
          requestManager.deleteRequest(hitBreakpoint)
        }
      }
      transactionState.pendingBreakpointsToClear.forEach { pendingBreakpoint ->
        deletePendingInstrumentationRequests(debugProcess, pendingBreakpoint)
      }
    }

    for (breakpoint in breakpoints) {
      restoreClassicBreakpointRequest(
        debugProcess,
        breakpoint,
        previousInstrumentationStates[breakpoint],
      )
    }
  }
  finally {
    debugProcess.virtualMachineProxy.resume()
  }
}

/**
 * Collects all instrumentation states from existing breakpoints that were
 * previously installed via instrumentation (by matching the instrumentation ids
 * of the previous agent state).
 */
internal fun collectInstalledInstrumentationStates(
  debugProcess: DebugProcessImpl,
  previousAgentState: AgentClassInstrumentationState,
): Map<Requestor, InstrumentationBreakpointStateImpl> {
  // With no previous ids, no breakpoint can match, so the manager is not queried.
  val previousInstrumentationIds = previousAgentState.instrumentationIds()
  if (previousInstrumentationIds.isEmpty()) {
    return emptyMap()
  }

  val result = mutableMapOf<Requestor, InstrumentationBreakpointStateImpl>()
  val breakpointManager = DebuggerManagerEx.getInstanceEx(debugProcess.project).breakpointManager
  for (breakpoint in breakpointManager.breakpoints) {
    val requestor = breakpoint
    val state = debugProcess.requestsManager.getInstrumentationInfo(requestor)
    // Only breakpoints whose current instrumentation id appears among the previous agent's ids are
    // kept.
    if (state as? InstrumentationBreakpointStateImpl != null && previousInstrumentationIds.contains(state.instrumentationId)) {
      result[requestor] = state
    }
  }
  return result
}

/**
 * Union of the successfully installed ids and the ids parsed from the info table rows.
 */
private fun AgentClassInstrumentationState.instrumentationIds(): Set<Int> {
  return buildSet {
    successfullyInstalled.forEach { add(it) }
    instrumentationInfoTable.forEach { row ->
      val className = row.getOrNull(instrumentationInfoTableFragmentClassNameIndex)
      // A row is skipped when the entry is missing, not a String, or has no trailing digits; for
      // example a name ending in "42" yields id 42.
      className
        ?.takeLastWhile { it.isDigit() }
        ?.toIntOrNull()
        ?.let { add(it) }
    }
  }
}

/**
 * Runs [action] with an evaluation context and returns whether it ran.
 *
 * Uses the current command's suspend context when it is still active. When that
 * context is resumed (or there is none), falls back to the active
 * DebuggerContextImpl and a suspend context suitable for evaluation.
 */
internal fun withEvaluationContext(
  debugProcess: DebugProcessImpl,
  action: (evaluationContext: EvaluationContextImpl) -> Unit,
): Boolean {
  // Reading the current command is only meaningful on the manager thread.
  DebuggerManagerThreadImpl.assertIsManagerThread()

  val currentCommand = DebuggerManagerThreadImpl.getCurrentCommand()
  val suspendContext = (currentCommand as? SuspendContextCommandImpl)?.suspendContext

  // If current command has an active suspend context, use the standard path
  if (suspendContext != null && !suspendContext.isResumed) {
    return runWithEvaluationContext(debugProcess, suspendContext, action)
  }

  // Current command's context is resumed (or null). Use the active DebuggerContextImpl
  val debuggerContext = debugProcess.getDebuggerContext()
  val thread = debuggerContext.threadProxy

  var result = false
  // invokeNow runs the command right away, so result is set before it is returned; it stays false
  // when there is no context for evaluation.
  debugProcess.managerThread.invokeNow(object : DebuggerContextCommandImpl(debuggerContext, thread) {
    override fun threadAction(suspendContext: SuspendContextImpl) {
      val suspendContext = SuspendManagerUtil.getContextForEvaluation(debugProcess.suspendManager) ?: return
      result = runWithEvaluationContext(debugProcess, suspendContext, action)
    }
  })
  return result
}

private fun runWithEvaluationContext(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl,
  action: (evaluationContext: EvaluationContextImpl) -> Unit,
): Boolean {
  val currentContext = debugProcess.getDebuggerContext()
  val thread = currentContext.threadProxy
  val dbgContext = DebuggerContextImpl.createDebuggerContext(
    debugProcess.session,
    suspendContext,
    thread ?: suspendContext.thread,
    null,
  )
  dbgContext.initCaches()
  // When no evaluation context can be created, action is skipped and false is returned.
  val evaluationContext = dbgContext.createEvaluationContext() ?: return false
  action(evaluationContext)
  return true
}
