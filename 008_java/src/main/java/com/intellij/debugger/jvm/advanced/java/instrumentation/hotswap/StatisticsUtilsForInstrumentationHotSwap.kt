/*
 * Helpers that feed statistics and diagnostics for breakpoint instrumentation done through hot
 * swap. They classify a trigger as an added or a changed breakpoint, measure elapsed time and
 * forward agent failures to the instrumentation problem reporter. They also build or log decision
 * records and summarise the kind and language of a group of breakpoints. The decision builders
 * come in two shapes, one for a collection and one for a single breakpoint. Each logging variant
 * builds its record through the matching builder and then calls log() on it, so defaults are
 * resolved in one place.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecision
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecisionCause
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapTrigger
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackCheckNotCompletedReason
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.debugger.jvm.advanced.java.instrumentation.getBreakpointInstrumentationKindAndLanguage
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.reportInstrumentationProblem
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

/**
 * Returns BREAKPOINT_CHANGED when any session already knows this breakpoint, either through
 * recorded instrumentation info or through pending instrumentation requests; otherwise returns
 * BREAKPOINT_ADDED. With no sessions at all, any is false, so the result is BREAKPOINT_ADDED.
 */
internal fun getBreakpointChangedHotSwapTrigger(debuggerManager: DebuggerManagerEx, javaBreakpoint: Breakpoint<*>) =
  if (debuggerManager.sessions.any { session ->
    val debugProcess = session.process
    // Only attached processes count. A breakpoint instrumented only in a detached process is
    // therefore still classed as added.
    debugProcess.isAttached &&
    (debugProcess.requestsManager.getInstrumentationInfo(javaBreakpoint) != null ||
    debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState.hasPendingRequests(javaBreakpoint))
  }) BreakpointInstrumentationHotSwapTrigger.BREAKPOINT_CHANGED
  else BreakpointInstrumentationHotSwapTrigger.BREAKPOINT_ADDED

/**
 * Integer division truncates toward zero, so 2_999_999 ns gives 2 ms. The argument must itself
 * come from System.nanoTime, because only differences between nanoTime readings are meaningful.
 */
internal fun elapsedMs(startedAtNanos: Long) = (System.nanoTime() - startedAtNanos) / 1_000_000

internal fun reportHotSwapInstrumentationFailures(
  state: HotSwapInstrumentationTransactionStatePerClass,
  agentState: AgentClassInstrumentationState
) {
  // When the agent state carries no failure report, nothing is reported and the function returns
  // at once.
  val failureReport = agentState.failureReport ?: return
  // Maps each instrumentation id to its diagnostic. If two prepared results share an id, associate
  // keeps the later one.
  val diagnosticsById = state.preparedResults.associate {
    it.compilationData.instrumentationId to it.compilationData.diagnostic
  }
  // With no failed ids from the agent, the failure cannot be narrowed down, so every prepared
  // diagnostic is attached. Otherwise only the diagnostics whose ids match a prepared result are
  // kept, and unknown ids are silently dropped.
  val diagnostics = if (agentState.failedInstrumentationIds.isEmpty()) {
    state.preparedResults.map { it.compilationData.diagnostic }
  }
  else {
    agentState.failedInstrumentationIds.mapNotNull(diagnosticsById::get)
  }
  reportInstrumentationProblem(
    fileLogger(),
    "Internal error from instrumentation after hotswap: $failureReport",
    null,
    diagnostics,
    if (agentState.failedResultBytecode == null) {
      // No result bytecode means the agent never produced an instrumented class.
      BreakpointInstrumentationFailDetails.AGENT_FAILED_TO_FINISH_INSTRUMENTATION
    }
    else {
      // Bytecode exists but was rejected, so it is passed on as the last argument for inspection.
      BreakpointInstrumentationFailDetails.INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID
    },
    agentState.failedResultBytecode
  )
}

/**
 * Builds, but does not log, a record for a breakpoint whose target methods could not be resolved.
 * The stack is marked as never checked, and the incomplete-check reason names the unresolved
 * methods.
 */
internal fun targetMethodsNotResolvedLogData(
  debugProcess: DebugProcessImpl,
  javaBreakpoint: Breakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger
) =
  hotSwapDecisionLogData(
    project = debugProcess.project,
    breakpoint = javaBreakpoint,
    trigger = trigger,
    decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_TARGET_METHODS_NOT_RESOLVED,
    reason = BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
    stackState = BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
    stackCheckNotCompletedReason = BreakpointInstrumentationStackCheckNotCompletedReason.TARGET_METHODS_WERE_NOT_RESOLVED
  )

/**
 * Builds the decision record for a group of breakpoints. stackState and
 * stackCheckNotCompletedReason default to the fields of stackCheckResult when one is given.
 * Without one they fall back to STACK_NOT_CHECKED and NO_STACK_CHECK_INCOMPLETE_REASON. An
 * explicit argument overrides the value taken from stackCheckResult. installedPendingRequestors
 * and retryIndex stay null unless supplied.
 */
internal fun hotSwapDecisionLogData(
  project: Project,
  breakpoints: Collection<Breakpoint<*>>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
  decision: BreakpointInstrumentationHotSwapDecision,
  reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
  stackCheckResult: BreakpointMethodStackCheckResult? = null,
  stackState: BreakpointInstrumentationStackState = stackCheckResult?.stackState
                                                    ?: BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
  stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason =
    stackCheckResult?.stackCheckNotCompletedReason
    ?: BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
  installedPendingRequestors: Int? = null,
  retryIndex: Int? = null
) =
  BreakpointInstrumentationHotSwapDecisionLogData(
    project = project,
    breakpoints = breakpoints,
    trigger = trigger,
    decision = decision,
    reason = reason,
    stackCheckResult = stackCheckResult,
    stackState = stackState,
    stackCheckNotCompletedReason = stackCheckNotCompletedReason,
    installedPendingRequestors = installedPendingRequestors,
    retryIndex = retryIndex,
  )

/**
 * Single-breakpoint form that wraps the breakpoint in a one-element list. Its defaults are
 * resolved here and then passed on explicitly, so they match those of the collection form.
 */
internal fun hotSwapDecisionLogData(
  project: Project,
  breakpoint: Breakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
  decision: BreakpointInstrumentationHotSwapDecision,
  reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
  stackCheckResult: BreakpointMethodStackCheckResult? = null,
  stackState: BreakpointInstrumentationStackState = stackCheckResult?.stackState
                                                    ?: BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
  stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason =
    stackCheckResult?.stackCheckNotCompletedReason
    ?: BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
  installedPendingRequestors: Int? = null,
  retryIndex: Int? = null
) =
  hotSwapDecisionLogData(
    project = project,
    breakpoints = listOf(breakpoint),
    trigger = trigger,
    decision = decision,
    reason = reason,
    stackCheckResult = stackCheckResult,
    stackState = stackState,
    stackCheckNotCompletedReason = stackCheckNotCompletedReason,
    installedPendingRequestors = installedPendingRequestors,
    retryIndex = retryIndex,
  )

/**
 * Same parameters and defaults as the collection builder, but the record is logged immediately
 * through log().
 */
internal fun logHotSwapDecision(
  project: Project,
  breakpoints: Collection<Breakpoint<*>>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
  decision: BreakpointInstrumentationHotSwapDecision,
  reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
  stackCheckResult: BreakpointMethodStackCheckResult? = null,
  stackState: BreakpointInstrumentationStackState = stackCheckResult?.stackState
                                                    ?: BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
  stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason =
    stackCheckResult?.stackCheckNotCompletedReason
    ?: BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
  installedPendingRequestors: Int? = null,
  retryIndex: Int? = null
) =
  hotSwapDecisionLogData(
    project = project,
    breakpoints = breakpoints,
    trigger = trigger,
    decision = decision,
    reason = reason,
    stackCheckResult = stackCheckResult,
    stackState = stackState,
    stackCheckNotCompletedReason = stackCheckNotCompletedReason,
    installedPendingRequestors = installedPendingRequestors,
    retryIndex = retryIndex,
  ).log()

/**
 * Single-breakpoint logging form that wraps the breakpoint in a one-element list and delegates to
 * the collection logger.
 */
internal fun logHotSwapDecision(
  project: Project,
  breakpoint: Breakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
  decision: BreakpointInstrumentationHotSwapDecision,
  reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
  stackCheckResult: BreakpointMethodStackCheckResult? = null,
  stackState: BreakpointInstrumentationStackState = stackCheckResult?.stackState
                                                    ?: BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
  stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason =
    stackCheckResult?.stackCheckNotCompletedReason
    ?: BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
  installedPendingRequestors: Int? = null,
  retryIndex: Int? = null
) =
  logHotSwapDecision(
    project = project,
    breakpoints = listOf(breakpoint),
    trigger = trigger,
    decision = decision,
    reason = reason,
    stackCheckResult = stackCheckResult,
    stackState = stackState,
    stackCheckNotCompletedReason = stackCheckNotCompletedReason,
    installedPendingRequestors = installedPendingRequestors,
    retryIndex = retryIndex,
  )

/**
 * Logs FAILED_TO_SUSPEND when waiting for a suspend context timed out. The method check is
 * recorded as not completed for that reason. The decision cause keeps its default, and no stack
 * check result is attached.
 */
internal fun logSuspendContextTimeoutDecision(
  project: Project,
  breakpoint: Breakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger
) =
  logHotSwapDecision(
    project = project,
    breakpoint = breakpoint,
    trigger = trigger,
    decision = BreakpointInstrumentationHotSwapDecision.FAILED_TO_SUSPEND,
    stackState = BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
    stackCheckNotCompletedReason = BreakpointInstrumentationStackCheckNotCompletedReason.SUSPEND_CONTEXT_TIMEOUT,
  )

internal fun collectBreakpointInstrumentationStatisticsInfo(
  breakpoints: Collection<Breakpoint<*>>
): BreakpointInstrumentationStatisticsInfo {
  // Only breakpoints whose xBreakpoint is an XBreakpointBase with a resolvable kind and language
  // contribute; all others are skipped. An empty input therefore yields null for both fields. Two
  // breakpoints of different kinds but the same language yield a null kind and that language.
  val kindAndLanguages = breakpoints.asSequence()
    .mapNotNull { it.xBreakpoint as? XBreakpointBase<*, *, *> }
    .mapNotNull { getBreakpointInstrumentationKindAndLanguage(it) }
    .toList()
  // Kind and language are reported only when all breakpoints agree on them
  return BreakpointInstrumentationStatisticsInfo(
    kind = kindAndLanguages.map { it.kind }.distinct().singleOrNull(),
    language = kindAndLanguages.map { it.language }.distinct().singleOrNull()
  )
}
