package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.HotSwapClassFile
import com.intellij.debugger.impl.HotSwapManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.asStringTable
import com.intellij.debugger.jvm.advanced.java.instrumentation.hasSameInstrumentationKindAndExpressions
import com.intellij.debugger.jvm.advanced.java.instrumentation.prepareForInstrumentationIfPossibleInternal
import com.intellij.debugger.jvm.advanced.java.instrumentation.prepareInstrumentationForClass
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

import java.lang.invoke.MethodHandles

class HotSwapInstrumentationTransactionState(val instrumentationBreakpointManager: InstrumentationBreakpointManager) {
  private val debugProcess: DebugProcessImpl
    get() = instrumentationBreakpointManager.getDebugProcess()

  private val classesWithRequestedInstrumentation: MutableSet<String> = LinkedHashSet()

  private val preparedInstrumentationByClass: MutableMap<String, HotSwapInstrumentationTransactionStatePerClass> = linkedMapOf()

  private val classesToRefreshPendingBreakpointsAfterReload: MutableSet<String> = LinkedHashSet()

  fun performHotSwapForInstrumentation(
    session: DebuggerSession,
    className: String,
    classesToReload: Map<String, HotSwapClassFile>,
  ) {
    // The request set and prepared state are unsynchronized and must be touched only on the
    // debugger manager thread.
    DebuggerManagerThreadImpl.assertIsManagerThread()
    // A second request for the same class while one is in flight is rejected rather than stacked;
    // the finally block always clears the entry, even when the reload fails.
    if (!classesWithRequestedInstrumentation.add(className)) {
      Logger.getInstance(HotSwapInstrumentationTransactionState::class.java).error("Incorrect state, new breakpoint for class $className was already added")
      return
    }
    try {
      val project = session.project
      HotSwapManager.reloadExistingClasses(session, classesToReload, InstrumentationHotSwapProgress(project))
    }
    catch (e: Throwable) {
      // Control-flow exceptions such as cancellation must propagate; any other failure is only
      // logged so instrumentation loss does not break the session.
      e.rethrowControlFlowException()
      Logger.getInstance(MethodHandles.lookup().lookupClass()).warn("Cannot HotSwap $className to install breakpoint instrumentation", e)
    }
    finally {
      classesWithRequestedInstrumentation.remove(className)
    }
  }

  fun hasInstrumentationRequestFor(className: String): Boolean = className in classesWithRequestedInstrumentation

  fun beforeHotSwap(classesToReload: Set<String>) {
    preparedInstrumentationByClass.clear()
    classesToRefreshPendingBreakpointsAfterReload.clear()
    // A class whose reload was started by performHotSwapForInstrumentation is handled here as
    // carrying a new breakpoint; it is removed from the request set so later checks no longer
    // treat it as requested.
    val classesReloadedWithNewBreakpoints = classesWithRequestedInstrumentation.intersect(classesToReload)
    classesWithRequestedInstrumentation.removeAll(classesReloadedWithNewBreakpoints)
    val canInstallNewOrChangedInstrumentation = isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.INSTALL_WHEN_TARGET_METHODS_NOT_ON_STACK)
    val canUsePendingInstrumentation = isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.WITH_INSTRUMENTATION_PENDING)
    val pendingState = instrumentationBreakpointManager.pendingBreakpointInstrumentationState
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
          classesToRefreshPendingBreakpointsAfterReload.add(className)
        }
        val suspendContext = evaluationContext.suspendContext
        val project = debugProcess.project
        // Pending breakpoints are not installed alongside a new breakpoint in the same class.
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
        val previousAgentState = getAgentInstrumentationState(debugProcess, evaluationContext, className)
                                        ?: if (hasNewBreakpoint || pendingBreakpointsToInstall.isNotEmpty()) {
                                          emptyAgentInstrumentationState()
                                        }
                                        else {
                                          // No agent state, no new breakpoint and nothing pending
                                          // to install means this class has no instrumentation to
                                          // carry over, so it is left out of the transaction.
                                          continue
                                        }
        // An agent state without instrumentation is only worth handling when something new will be
        // installed.
        if (!previousAgentState.hasInstrumentation && !hasNewBreakpoint && pendingBreakpointsToInstall.isEmpty()) {
          continue
        }
        val pendingBreakpointsToInclude = pendingBreakpointsToInstall.toSet()

        val previousIdBreakpointStates = collectInstalledInstrumentationStates(debugProcess, previousAgentState)
        val preparedResults =
          prepareInstrumentationForClass(project, className, suspendContext) { xBreakpoint, jvmBreakpoint ->
            if (instrumentationBreakpointManager.pendingBreakpointInstrumentationState
                .hasPendingRequests(jvmBreakpoint) &&
                jvmBreakpoint !in pendingBreakpointsToInclude
            ) {
              // A breakpoint with pending requests is left out unless its class is free to be
              // hot-swapped now; its pending request stays and is refreshed after the reload.
              return@prepareInstrumentationForClass null
            }

            // A breakpoint whose kind and expressions are unchanged is re-prepared under its old
            // instrumentation id, so the agent can keep the existing instrumentation instead of
            // assigning a new id.
            val previousState = previousIdBreakpointStates[jvmBreakpoint]
            if (previousState != null && hasSameInstrumentationKindAndExpressions(xBreakpoint, previousState)) {
              val reprepared = prepareInstrumentation(
                project,
                xBreakpoint,
                className,
                suspendContext,
                instrumentationId = previousState.instrumentationId,
              ) ?: return@prepareInstrumentationForClass null
              if (shouldReusePreviousInstrumentationStateAfterHotSwap(previousState, reprepared)) {
                return@prepareInstrumentationForClass reprepared
              }
            }
            if (canInstallNewOrChangedInstrumentation) {
              prepareInstrumentation(project, xBreakpoint, className, suspendContext, instrumentationId = null)
            }
            else {
              null
            }
          }
        // Nothing prepared and nothing previously installed means the agent table needs no update
        // for this class.
        if (preparedResults.isEmpty() && !previousAgentState.hasInstrumentation) {
          continue
        }
        if (!setAgentInstrumentationInfoTable(debugProcess, evaluationContext, className, preparedResults.asStringTable())) {
          Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
            .error("Cannot update breakpoint instrumentation info table before HotSwap for $className")
          continue
        }
        // The old per-requestor instrumentation info is dropped only after the agent table was
        // written; if writing failed the class is skipped and the old info stays valid.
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
    // State is published only after the whole loop, so afterHotSwap sees either every prepared
    // class or none.
    preparedInstrumentationByClass.putAll(hotSwapState)
  }

  fun afterHotSwap(reloadedClasses: Set<String>) {
    // Copies are taken because both fields are cleared below before the fallback path uses the
    // state.
    val hotSwapState = LinkedHashMap(preparedInstrumentationByClass)
    val classesToRefreshPendingBreakpoints = LinkedHashSet(classesToRefreshPendingBreakpointsAfterReload)
    // With nothing prepared there is no agent work, so success does not depend on obtaining an
    // evaluation context.
    val success = hotSwapState.isEmpty() || withEvaluationContext(debugProcess) { evaluationContext ->
      for ((className, state) in hotSwapState) {
        // A class that was prepared but not actually reloaded gets its previous agent
        // instrumentation back, since its table was already rewritten in beforeHotSwap.
        if (className !in reloadedClasses) {
          restorePreviousInstrumentation(debugProcess, evaluationContext, className, state)
          continue
        }
        val agentState = getAgentInstrumentationState(debugProcess, evaluationContext, className)
        if (agentState != null) {
          reportHotSwapInstrumentationFailures(state, agentState)
          val suspendContext = evaluationContext.suspendContext
          installHotSwapInstrumentation(debugProcess, suspendContext, className, state, agentState)
          // Pending requests are cleared only once the agent state after the reload was read and
          // installed.
          for (breakpoint in state.pendingBreakpointsToClear) {
            deletePendingInstrumentationRequests(debugProcess, breakpoint)
          }
        }
        else {
          Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
            .error("Cannot read breakpoint instrumentation state after HotSwap for $className")
        }
      }
    }
    preparedInstrumentationByClass.clear()
    classesToRefreshPendingBreakpointsAfterReload.clear()
    if (success) {
      // Only classes that both had pending breakpoints and were really reloaded are refreshed.
      refreshPendingInstrumentationBreakpointsForReloadedClasses(
        debugProcess.session,
        reloadedClasses.intersect(classesToRefreshPendingBreakpoints),
      )
    }
    else {
      Logger.getInstance(HotSwapInstrumentationTransactionState::class.java)
        .warn("Cannot update breakpoint instrumentation after HotSwap: evaluation context is not available, falling back to classic breakpoints")
      // Without an evaluation context the agent state cannot be reconciled, so all prepared
      // classes fall back to classic breakpoints.
      fallbackToClassicBreakpointsAfterFailedHotSwap(debugProcess, hotSwapState)
    }
  }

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
