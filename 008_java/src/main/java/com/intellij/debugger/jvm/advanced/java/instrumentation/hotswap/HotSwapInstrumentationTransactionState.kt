/*
 * Carries breakpoint instrumentation through a class HotSwap in three steps.
 * performHotSwapForInstrumentation marks a class as requested and reloads it. beforeHotSwap then
 * prepares a new instrumentation table for each affected class, writes it to the agent and keeps
 * per-class state in preparedInstrumentationByClass. afterHotSwap reads that state back, installs
 * or restores instrumentation, and clears it. If no evaluation context is available, it falls back
 * to classic breakpoints instead. beforeHotSwap must run before afterHotSwap for the same reload,
 * because the two share the instance's map and sets.
 */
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
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.HotSwapClassFile
import com.intellij.debugger.impl.HotSwapManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.asStringTable
import com.intellij.debugger.jvm.advanced.java.instrumentation.hasSameInstrumentationKindAndExpressions
import com.intellij.debugger.jvm.advanced.java.instrumentation.prepareForInstrumentationIfPossibleInternal
import com.intellij.debugger.jvm.advanced.java.instrumentation.prepareInstrumentationForClass
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.restoreClassicBreakpointRequest
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

import java.lang.invoke.MethodHandles

/**
 * The mutable collections below are plain sets and maps with no locking.
 * performHotSwapForInstrumentation and withEvaluationContext assert that they run on the debugger
 * manager thread.
 */
class HotSwapInstrumentationTransactionState(val instrumentationBreakpointManager: InstrumentationBreakpointManager) {
  /**
   * Read from the manager on every access rather than cached in a field.
   */
  private val debugProcess: DebugProcessImpl
    get() = instrumentationBreakpointManager.getDebugProcess()

  /**
   * Classes whose instrumentation reload is in flight. An entry is added before the reload and
   * removed in a finally block; beforeHotSwap also removes entries that fall in its reload set.
   */
  private val classesWithRequestedInstrumentation: MutableSet<String> = LinkedHashSet()

  /**
   * Filled only at the end of beforeHotSwap, then copied and cleared by afterHotSwap.
   */
  private val preparedInstrumentationByClass: MutableMap<String, HotSwapInstrumentationTransactionStatePerClass> = linkedMapOf()

  /**
   * Classes that had pending breakpoints when beforeHotSwap ran. afterHotSwap refreshes only those
   * that were actually reloaded.
   */
  private val classesToRefreshPendingBreakpointsAfterReload: MutableSet<String> = LinkedHashSet()

  fun performHotSwapForInstrumentation(
    session: DebuggerSession,
    className: String,
    classesToReload: Map<String, HotSwapClassFile>,
  ) {
    DebuggerManagerThreadImpl.assertIsManagerThread()
    // add returns false for a duplicate, meaning a reload for this class is already under way. The
    // error is logged and no second reload is started.
    if (!classesWithRequestedInstrumentation.add(className)) {
      Logger.getInstance(HotSwapInstrumentationTransactionState::class.java).error("Incorrect state, new breakpoint for class $className was already added")
      return
    }
    try {
      val project = session.project
      // While this call runs, className is in classesWithRequestedInstrumentation. If
      // beforeHotSwap sees it in its reload set, it treats the class as having a new breakpoint.
      HotSwapManager.reloadExistingClasses(session, classesToReload, InstrumentationHotSwapProgress(project))
    }
    catch (e: Throwable) {
      // Control-flow exceptions are rethrown. Any other failure is only logged as a warning and
      // does not propagate.
      e.rethrowControlFlowException()
      Logger.getInstance(MethodHandles.lookup().lookupClass()).warn("Cannot HotSwap $className to install breakpoint instrumentation", e)
    }
    finally {
      // Runs even on failure. If beforeHotSwap already removed the class, this remove does
      // nothing.
      classesWithRequestedInstrumentation.remove(className)
    }
  }

  fun hasInstrumentationRequestFor(className: String): Boolean = className in classesWithRequestedInstrumentation

  fun beforeHotSwap(classesToReload: Set<String>) {
    // Drops anything left over from an earlier transaction that never reached afterHotSwap.
    preparedInstrumentationByClass.clear()
    classesToRefreshPendingBreakpointsAfterReload.clear()
    // Example: requested {A, B} and reload {B, C} give {B} as classes with new breakpoints, and
    // the requested set shrinks to {A}, so each request is consumed once.
    val classesReloadedWithNewBreakpoints = classesWithRequestedInstrumentation.intersect(classesToReload)
    classesWithRequestedInstrumentation.removeAll(classesReloadedWithNewBreakpoints)
    // The two mode checks gate separate things: installing new or changed instrumentation, and
    // looking at pending breakpoint requests at all.
    val canInstallNewOrChangedInstrumentation = isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.INSTALL_WHEN_TARGET_METHODS_NOT_ON_STACK)
    val canUsePendingInstrumentation = isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.WITH_INSTRUMENTATION_PENDING)
    val pendingState = instrumentationBreakpointManager.pendingBreakpointInstrumentationState
    // Collected locally and copied into the field only after the loop. If withEvaluationContext
    // never runs the action, the field stays empty.
    val hotSwapState: MutableMap<String, HotSwapInstrumentationTransactionStatePerClass> = linkedMapOf()
    withEvaluationContext(debugProcess) { evaluationContext ->
      for (className in classesToReload) {
        val hasNewBreakpoint = className in classesReloadedWithNewBreakpoints
        val pendingBreakpoints = if (canUsePendingInstrumentation) {
          pendingState.getPendingBreakpointsForClass(className)
        }
        else {
          emptyList()
        }
        if (pendingBreakpoints.isNotEmpty()) {
          // The class is recorded for a later refresh even when none of its pending breakpoints is
          // installed in this transaction.
          classesToRefreshPendingBreakpointsAfterReload.add(className)
        }
        val suspendContext = evaluationContext.suspendContext
        val project = debugProcess.project
        // Pending breakpoints are considered only for classes without a new breakpoint, and only
        // when the mode allows installing new instrumentation.
        val pendingBreakpointsToInstall = if (!hasNewBreakpoint && canInstallNewOrChangedInstrumentation) {
          findPendingBreakpointsSafeForExternalHotSwap(
            debugProcess,
            suspendContext,
            className,
            pendingBreakpoints,
          )
        }
        else {
          emptyList()
        }
        // If the agent state cannot be read, an empty state is used when there is something to
        // install; otherwise the class is skipped.
        val previousAgentState = getAgentInstrumentationState(debugProcess, evaluationContext, className)
                                        ?: if (hasNewBreakpoint || pendingBreakpointsToInstall.isNotEmpty()) {
                                          emptyAgentInstrumentationState()
                                        }
                                        else {
                                          continue
                                        }
        // Skips classes that have no existing instrumentation and nothing new to add.
        if (!previousAgentState.hasInstrumentation && !hasNewBreakpoint && pendingBreakpointsToInstall.isEmpty()) {
          continue
        }
        val pendingBreakpointsToInclude = pendingBreakpointsToInstall.toSet()

        // Maps each requestor to the state it held under the agent's current instrumentation ids.
        val previousIdBreakpointStates = collectInstalledInstrumentationStates(debugProcess, previousAgentState)
        val preparedResults =
          prepareInstrumentationForClass(project, className, suspendContext) { xBreakpoint, jvmBreakpoint ->
            if (instrumentationBreakpointManager.pendingBreakpointInstrumentationState
                .hasPendingRequests(jvmBreakpoint) &&
                jvmBreakpoint !in pendingBreakpointsToInclude
            ) {
              return@prepareInstrumentationForClass null
            }

            val previousState = previousIdBreakpointStates[jvmBreakpoint]
            // When kind and expressions are unchanged, the breakpoint is re-prepared under its old
            // instrumentation id. A failed re-preparation drops the breakpoint from the table.
            if (previousState != null && hasSameInstrumentationKindAndExpressions(xBreakpoint, previousState)) {
              val reprepared = prepareInstrumentation(
                project,
                xBreakpoint,
                className,
                suspendContext,
                instrumentationId = previousState.instrumentationId,
              ) ?: return@prepareInstrumentationForClass null
              // If the re-prepared result cannot reuse the old state, control falls through to
              // preparing a fresh instrumentation with a new id.
              if (shouldReusePreviousInstrumentationStateAfterHotSwap(previousState, reprepared)) {
                return@prepareInstrumentationForClass reprepared
              }
            }
            // A null id requests a new one. This is done only when the mode allows new or changed
            // instrumentation.
            if (canInstallNewOrChangedInstrumentation) {
              prepareInstrumentation(project, xBreakpoint, className, suspendContext, instrumentationId = null)
            }
            else {
              null
            }
          }
        // No results and nothing installed before means the agent table needs no change.
        if (preparedResults.isEmpty() && !previousAgentState.hasInstrumentation) {
          continue
        }
        // If the table cannot be written, no state is stored for the class and its previous IDE
        // instrumentation info is left untouched.
        if (!setAgentInstrumentationInfoTable(debugProcess, evaluationContext, className, preparedResults.asStringTable())) {
          Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
            .error("Cannot update breakpoint instrumentation info table before HotSwap for $className")
          continue
        }
        // Old instrumentation info is deleted only after the new table reached the agent.
        for (requestor in previousIdBreakpointStates.keys) {
          debugProcess.requestsManager.deleteInstrumentationInfoFor(requestor)
        }
        hotSwapState[className] = HotSwapInstrumentationTransactionStatePerClass(
          previousAgentState,
          preparedResults,
          previousIdBreakpointStates,
          pendingBreakpointsToInstall,
        )
      }
    }
    preparedInstrumentationByClass.putAll(hotSwapState)
  }

  fun afterHotSwap(reloadedClasses: Set<String>) {
    // Copied because both fields are cleared below, whatever the outcome.
    val hotSwapState = LinkedHashMap(preparedInstrumentationByClass)
    val classesToRefreshPendingBreakpoints = LinkedHashSet(classesToRefreshPendingBreakpointsAfterReload)
    // With no prepared classes the result is true without asking for an evaluation context.
    val success = hotSwapState.isEmpty() || withEvaluationContext(debugProcess) { evaluationContext ->
      for ((className, state) in hotSwapState) {
        // A class that was prepared but not reloaded gets its previous instrumentation restored.
        if (className !in reloadedClasses) {
          restorePreviousInstrumentation(debugProcess, evaluationContext, className, state)
          continue
        }
        val agentState = getAgentInstrumentationState(debugProcess, evaluationContext, className)
        if (agentState != null) {
          reportHotSwapInstrumentationFailures(state, agentState)
          val suspendContext = evaluationContext.suspendContext
          // Pending requests are cleared only after installation, and only for classes whose agent
          // state was readable.
          installHotSwapInstrumentation(debugProcess, suspendContext, className, state, agentState)
          for (breakpoint in state.pendingBreakpointsToClear) {
            deletePendingInstrumentationRequests(debugProcess, breakpoint)
          }
        }
        else {
          // For this class nothing is installed and its pending requests are kept.
          Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
            .error("Cannot read breakpoint instrumentation state after HotSwap for $className")
        }
      }
    }
    preparedInstrumentationByClass.clear()
    classesToRefreshPendingBreakpointsAfterReload.clear()
    if (success) {
      // Only classes that were both reloaded and had pending breakpoints before the HotSwap are
      // refreshed.
      refreshPendingInstrumentationBreakpointsForReloadedClasses(
        debugProcess.session,
        reloadedClasses.intersect(classesToRefreshPendingBreakpoints),
      )
    }
    else {
      Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
        .warn("Cannot update breakpoint instrumentation after HotSwap: evaluation context is not available, falling back to classic breakpoints")
      // Works from the local copies, since the fields are already cleared.
      fallbackToClassicBreakpointsAfterFailedHotSwap(debugProcess, hotSwapState)
    }
  }

  /**
   * Thin delegate that passes the optional instrumentation id through unchanged.
   */
  private fun prepareInstrumentation(
    project: Project,
    xBreakpoint: XBreakpointBase<*, *, *>,
    className: String,
    suspendContext: SuspendContextImpl,
    instrumentationId: Int?,
  ): PrepareInstrumentationResult? = prepareForInstrumentationIfPossibleInternal(
    project,
    xBreakpoint,
    className,
    suspendContext,
    instrumentationId,
  )
}

/**
 * Column of an instrumentation info table row whose trailing digits are read as an instrumentation
 * id.
 */
private const val instrumentationInfoTableFragmentClassNameIndex = 3

/**
 * Reverts every breakpoint touched by the transaction to a classic request while the VM is
 * suspended. It deletes hit requestors and pending requests first, then restores each breakpoint
 * with its previous state, if any.
 */
internal fun fallbackToClassicBreakpointsAfterFailedHotSwap(
  debugProcess: DebugProcessImpl,
  hotSwapState: Map<String, HotSwapInstrumentationTransactionStatePerClass>,
) {
  val requestManager = debugProcess.requestsManager
  // Joins previous IDE states, pending breakpoints and original requestors of prepared results.
  // Only Breakpoint instances are kept, and each one appears once.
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
  // toMap keeps the last state when the same breakpoint appears under several classes.
  val previousInstrumentationStates =
    hotSwapState.values.asSequence()
      .flatMap { transactionState ->
        transactionState.previousIdeStates.entries.asSequence()
      }
      .mapNotNull { (requestor, state) ->
        (requestor as? Breakpoint<*>)?.let { it to state }
      }
      .toMap()

  // The resume in the finally block pairs with this suspend, so the VM is resumed even if a
  // restore throws.
  debugProcess.virtualMachineProxy.suspend()

  try {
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
  // An empty id set means nothing was installed, so the breakpoint scan is skipped.
  val previousInstrumentationIds = previousAgentState.instrumentationIds()
  if (previousInstrumentationIds.isEmpty()) {
    return emptyMap()
  }

  val result = mutableMapOf<Requestor, InstrumentationBreakpointStateImpl>()
  val breakpointManager = DebuggerManagerEx.getInstanceEx(debugProcess.project).breakpointManager
  // Scans every breakpoint of the project's breakpoint manager. It keeps those whose
  // instrumentation info is an InstrumentationBreakpointStateImpl with an id in the set.
  for (breakpoint in breakpointManager.breakpoints) {
    val requestor = breakpoint
    val state = debugProcess.requestsManager.getInstrumentationInfo(requestor)
    if (state as? InstrumentationBreakpointStateImpl != null && previousInstrumentationIds.contains(state.instrumentationId)) {
      result[requestor] = state
    }
  }
  return result
}

private fun AgentClassInstrumentationState.instrumentationIds(): Set<Int> {
  // The result is the union of the agent's successfully installed ids and the ids parsed from its
  // info table.
  return buildSet {
    successfullyInstalled.forEach { add(it) }
    instrumentationInfoTable.forEach { row ->
      val className = row.getOrNull(instrumentationInfoTableFragmentClassNameIndex)
      // Example: a cell "x42" gives takeLastWhile "42", then 42. A cell "x" gives "", which
      // toIntOrNull turns into null. Rows with fewer than four cells add nothing.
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
  DebuggerManagerThreadImpl.assertIsManagerThread()

  val currentCommand = DebuggerManagerThreadImpl.getCurrentCommand()
  // Only a SuspendContextCommandImpl carries a suspend context; any other command leads to the
  // fallback path.
  val suspendContext = (currentCommand as? SuspendContextCommandImpl)?.suspendContext

  // If current command has an active suspend context, use the standard path
  if (suspendContext != null && !suspendContext.isResumed) {
    return runWithEvaluationContext(debugProcess, suspendContext, action)
  }

  // Current command's context is resumed (or null). Use the active DebuggerContextImpl
  val debuggerContext = debugProcess.getDebuggerContext()
  // May be null; runWithEvaluationContext then uses the suspend context's thread.
  val thread = debuggerContext.threadProxy

  var result = false
  // invokeNow runs the command before returning, so result holds its outcome here.
  debugProcess.managerThread.invokeNow(object : DebuggerContextCommandImpl(debuggerContext, thread) {
    override fun threadAction(suspendContext: SuspendContextImpl) {
      // Shadows the passed context. If no suspend context fits evaluation, the action is skipped
      // and result stays false.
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
  // Prefers the current debugger context's thread and falls back to the suspend context's own
  // thread.
  val dbgContext = DebuggerContextImpl.createDebuggerContext(
    debugProcess.session,
    suspendContext,
    thread ?: suspendContext.thread,
    null,
  )
  // Caches are initialised before the evaluation context is created from this debugger context.
  dbgContext.initCaches()
  // When no evaluation context can be created, the action is not run and false is returned.
  val evaluationContext = dbgContext.createEvaluationContext() ?: return false
  action(evaluationContext)
  return true
}
