/*
 * Decides whether a JVM breakpoint can be given instrumentation by hot-swapping its class, and
 * then carries it out on each attached debugger session. scheduleInstrumentationHotSwapIfPossible
 * runs the project-wide checks once, then queues one manager-thread task per session. Each task
 * runs the per-session skip checks in findClassesToReloadForInstrumentationHotSwap. Only after
 * those pass does it suspend all threads and scan the stacks for the breakpoint's target methods.
 * That scan picks one outcome: reload at once, leave a pending request, or skip. Every skip or
 * choice is reported to the statistics collector, and a registry-selected mode sets how far the
 * process may go.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.JvmDebuggerUtils
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.executeOnDMT
import com.intellij.debugger.engine.suspendAllAndEvaluate
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.HotSwapClassFile
import com.intellij.debugger.impl.HotSwapManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecision
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecisionCause
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapTrigger
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationOutcome
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStatisticsCollector
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationClassNameOrFailResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.JvmBreakpointInstrumentationProvider
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.getBreakpointInstrumentationKindAndLanguage
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.shouldInstrumentBreakpoint
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.sun.jdi.Method

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.TimeoutCancellationException

/**
 * Registry option whose selected text must match a BreakpointInstrumentationHotSwapMode constant
 * name; anything else falls back to the default mode.
 */
private const val BREAKPOINT_INSTRUMENTATION_HOT_SWAP_MODE_REGISTRY_KEY = "debugger.breakpoint.instrumentation.hotswap.mode"

/**
 * Limit on how long to wait for an all-threads suspend context before giving up; defaults to 200
 * ms, so a registry value of 500 becomes a 500 ms Duration.
 */
private fun getInstrumentationHotSwapSuspendContextWaitTimeout(): Duration =
  RegistryManager.getInstance().intValue("debugger.breakpoint.instrumentation.suspend.context.wait.timeout.ms", 200)
    .toDuration(DurationUnit.MILLISECONDS)

/**
 * Entry point when a breakpoint changes; returns quietly when the mode is too low, a check fails
 * or no session is attached, and otherwise does its real work asynchronously on each session's
 * manager thread.
 */
fun scheduleInstrumentationHotSwapIfPossible(
  project: Project,
  breakpoint: XBreakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
) {
  // Mode comparison uses enum order, so any mode declared at or after
  // INSTALL_WHEN_TARGET_METHODS_NOT_ON_STACK lets scheduling proceed.
  if (!isBreakpointInstrumentationHotSwapModeAtLeast(
      mode = BreakpointInstrumentationHotSwapMode.INSTALL_WHEN_TARGET_METHODS_NOT_ON_STACK,
    )
  ) return

  val (debuggerSessions, javaBreakpoint, className) = checkAndGetDataForInstrumentationHotSwapIfPossible(
    project = project,
    breakpoint = breakpoint,
  ) ?: return
  for (session in debuggerSessions) {
    // Each session gets its own task, so one session skipping or timing out does not affect the
    // others.
    session.process.managerThread.executeOnDMT {
      val classesToReload = findClassesToReloadForInstrumentationHotSwap(
        project = project,
        session = session,
        javaBreakpoint = javaBreakpoint,
        className = className,
        trigger = trigger,
      ) ?: return@executeOnDMT
      checkStacksAndInstrumentBreakpointsByHotSwapIfPossible(
        session = session,
        javaBreakpoint = javaBreakpoint,
        className = className,
        classesToReload = classesToReload,
        trigger = trigger,
      )
    }
  }
}

/**
 * Runs on the manager thread after the skip checks pass; suspends all threads so the stacks cannot
 * change while they are scanned and while the class is reloaded.
 */
private suspend fun checkStacksAndInstrumentBreakpointsByHotSwapIfPossible(
  session: DebuggerSession,
  javaBreakpoint: Breakpoint<*>,
  className: String,
  classesToReload: Map<String, HotSwapClassFile>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
) {
  val debugProcess = session.process
  try {
    val debuggerContext = debugProcess.debuggerContext
    // If the suspend context is not obtained within the registry timeout, this throws
    // TimeoutCancellationException, which is handled by the catch below.
    suspendAllAndEvaluate(
      context = debuggerContext,
      timeout = getInstrumentationHotSwapSuspendContextWaitTimeout(),
    ) { suspendContext ->
      var decisionLogData: BreakpointInstrumentationHotSwapDecisionLogData? = null
      // The timer starts before target-method lookup, so the logged duration covers lookup, stack
      // scan and any reload.
      val evaluationStartedAt = System.nanoTime()
      try {
        val targetMethods = findBreakpointTargetMethods(
          debugProcess = debugProcess,
          suspendContext = suspendContext,
          javaBreakpoint = javaBreakpoint,
          className = className,
        )
        // Null means the breakpoint is not a line breakpoint, has no source position, or its
        // locations could not be resolved; no stack scan is attempted then.
        if (targetMethods == null) {
          decisionLogData = targetMethodsNotResolvedLogData(
            debugProcess = debugProcess,
            javaBreakpoint = javaBreakpoint,
            trigger = trigger,
          )
        }
        else {
          val stackCheckResult = checkBreakpointTargetMethodsInStack(
            debugProcess = debugProcess,
            suspendContext = suspendContext,
            targetMethods = targetMethods,
            className = className,
            0,
          )
          // Exactly one branch sets the decision to log; the METHOD_PRESENT_IN_STACK branch sets
          // it only through the callback, and STACK_NOT_CHECKED sets none.
          when (stackCheckResult.stackState) {
            BreakpointInstrumentationStackState.NO_METHOD_IN_STACK -> {
              decisionLogData = hotSwapDecisionLogData(
                project = debugProcess.project,
                breakpoint = javaBreakpoint,
                trigger = trigger,
                decision = BreakpointInstrumentationHotSwapDecision.IMMEDIATE_HOT_SWAP,
                reason = BreakpointInstrumentationHotSwapDecisionCause.METHOD_LEFT_STACK,
                stackCheckResult = stackCheckResult,
              )
              // The reload happens inside the suspended evaluation, so no thread can enter the
              // target method between the scan and the redefinition.
              reloadClassForInstrumentation(
                session = session,
                className = className,
                classesToReload = classesToReload,
              )
            }

            // With a mode below WITH_INSTRUMENTATION_PENDING nothing is installed and no decision
            // is logged for this case.
            BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK -> {
              if (isBreakpointInstrumentationHotSwapModeAtLeast(
                  mode = BreakpointInstrumentationHotSwapMode.WITH_INSTRUMENTATION_PENDING,
                )
              ) {
                // logDecision lets the callee supply the record that the finally block logs.
                installPendingInstrumentationBreakpointInSession(
                  session = session,
                  javaBreakpoint = javaBreakpoint,
                  className = className,
                  targetMethods = targetMethods,
                  trigger = trigger,
                  stackCheckResult = stackCheckResult,
                  logDecision = { decisionLogData = it },
                )
              }
            }

            BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED -> {
              decisionLogData = hotSwapDecisionLogData(
                project = debugProcess.project,
                breakpoint = javaBreakpoint,
                trigger = trigger,
                decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_STACK_SCAN_NOT_COMPLETED,
                reason = BreakpointInstrumentationHotSwapDecisionCause.STACK_SCAN_NOT_COMPLETED,
                stackCheckResult = stackCheckResult,
              )
            }

            // The scan result should never report an unchecked stack, so this branch only logs the
            // anomaly.
            BreakpointInstrumentationStackState.STACK_NOT_CHECKED -> {
              logUnexpectedStackNotCheckedAfterStackCheck()
            }
          }
        }
      }
      finally {
        // Logging in finally records the decision even when a later step throws, with the elapsed
        // time in milliseconds.
        decisionLogData?.log(suspendAllEvaluationDurationMs = elapsedMs(evaluationStartedAt))
      }
    }
  }
  catch (_: TimeoutCancellationException) {
    // A timeout is reported as its own decision, and also written to the file log.
    logSuspendContextTimeoutDecision(
      project = debugProcess.project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
    )
    fileLogger().warn("Cannot HotSwap $className to install breakpoint instrumentation: timed out waiting for suspend context")
  }
}

/**
 * Delegates to the process's instrumentation transaction state, which owns the actual
 * redefinition; classesToReload is the map produced by
 * findClassesToReloadForInstrumentationHotSwap.
 */
fun reloadClassForInstrumentation(
  session: DebuggerSession,
  className: String,
  classesToReload: Map<String, HotSwapClassFile>,
) {
  val process = session.process
  process.instrumentationBreakpointManager.hotSwapInstrumentationTransactionState.performHotSwapForInstrumentation(
    session = session,
    className = className,
    classesToReload = classesToReload,
  )
}

/**
 * Used when the registry has no selection or holds text that is not a constant name.
 */
private val defaultBreakpointInstrumentationHotSwapMode: BreakpointInstrumentationHotSwapMode =
  BreakpointInstrumentationHotSwapMode.WITH_INSTRUMENTATION_PENDING

/**
 * runCatching swallows the exception valueOf throws for unknown text, turning it into the default
 * mode instead of a failure.
 */
private fun getBreakpointInstrumentationHotSwapMode(): BreakpointInstrumentationHotSwapMode =
  RegistryManager.getInstance().get(BREAKPOINT_INSTRUMENTATION_HOT_SWAP_MODE_REGISTRY_KEY).selectedOption
    ?.let { runCatching { BreakpointInstrumentationHotSwapMode.valueOf(it) }.getOrNull() }
  ?: defaultBreakpointInstrumentationHotSwapMode

/**
 * Both the global instrumentation switch and the mode threshold must hold; with the switch off
 * every mode check is false.
 */
fun isBreakpointInstrumentationHotSwapModeAtLeast(mode: BreakpointInstrumentationHotSwapMode): Boolean =
  JvmDebuggerUtils.isBreakpointInstrumentationSwitchedOn() &&
  getBreakpointInstrumentationHotSwapMode() >= mode

/**
 * Collects the distinct JDI methods containing the breakpoint's line across every loaded class
 * with this name. A set removes duplicates when several locations share a method. No loaded class
 * or no locations gives an empty set rather than null.
 */
fun findBreakpointTargetMethods(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl?,
  javaBreakpoint: Breakpoint<*>,
  className: String,
): Set<Method>? {
  if (javaBreakpoint !is LineBreakpoint) return null
  val sourcePosition = javaBreakpoint.sourcePosition ?: return null
  return buildSet {
    for (referenceType in debugProcess.findLoadedClasses(suspendContext, className)) {
      try {
        for (location in debugProcess.positionManager.locationsOfLine(referenceType, sourcePosition)) {
          add(location.method())
        }
      }
      catch (e: Throwable) {
        // Control-flow exceptions such as cancellation are rethrown; only other failures are
        // treated as unresolvable.
        rethrowControlFlowException(e)
        fileLogger().debug("Cannot resolve target methods for breakpoint in $className", e)
        // Because buildSet is inline, this returns null from the whole function, discarding
        // methods found in earlier classes.
        return null
      }
    }
  }
}

/**
 * Previous instrumentation state is reused after a hot swap only when nothing it depends on
 * changed. That means the same instrumentation kind and the same breakpoint expressions. The old
 * fragment class must also have the new fragment's name and still contain its entry method with
 * the same descriptor.
 */
fun shouldReusePreviousInstrumentationStateAfterHotSwap(
  previousState: InstrumentationBreakpointStateImpl,
  prepareResult: PrepareInstrumentationResult,
): Boolean {
  val compilationData = prepareResult.compilationData
  if (compilationData.instrumentationKind != previousState.diagnostic.instrumentationKind) return false
  if (compilationData.breakpointExpressions != previousState.breakpointExpressions) return false
  // Without a previously loaded fragment class there is nothing to reuse.
  val fragmentClassType = previousState.fragmentClassType ?: return false
  val fragmentInfo = prepareResult.instrumentationParameters.info
  return fragmentClassType.name() == fragmentInfo.className &&
         DebuggerUtils.findMethod(fragmentClassType, fragmentInfo.entryMethodName, fragmentInfo.methodDescriptor) != null
}

/**
 * Project-wide checks run once per breakpoint event; returns the attached sessions, the Java
 * breakpoint and the class to reload, or null at the first failing check.
 */
private fun checkAndGetDataForInstrumentationHotSwapIfPossible(
  project: Project,
  breakpoint: XBreakpoint<*>,
): Triple<List<DebuggerSession>, Breakpoint<*>, String>? {
  val javaBreakpoint = BreakpointManager.getJavaBreakpoint(breakpoint) ?: return null //only JVM
  if (!JvmDebuggerUtils.isBreakpointInstrumentationSwitchedOn()) return null
  val xBreakpoint = breakpoint as? XBreakpointBase<*, *, *> ?: return null
  if (!xBreakpoint.isEnabled) return null
  if (!shouldInstrumentBreakpoint(xBreakpoint, true)) return null
  // Kind and language are needed for every statistics event below, so breakpoints without them are
  // dropped before any logging.
  val (instrumentationKind, language) = getBreakpointInstrumentationKindAndLanguage(xBreakpoint) ?: return null //only supported language
  val classNameInfo = getInstrumentationClassNameForHotSwap(project, xBreakpoint)
  val className = classNameInfo?.className
  // A missing class name is the only failure here that is reported to statistics, using the
  // supporter's details or NO_CONTEXT_FROM_SUPPORTER when there are none.
  if (className == null) {
    val details = classNameInfo?.failDetails
                  ?: BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER
    BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
      project = project,
      kind = instrumentationKind,
      reason = details,
      language = language,
    )
    return null
  }

  // Both the session and its process must report attached; sessions still starting or already
  // detached are excluded.
  val debuggerSessions = DebuggerManagerEx.getInstanceEx(project).sessions
    .filter { session ->
      val debugProcess = session.process
      session.isAttached && debugProcess.isAttached
    }
  if (debuggerSessions.isEmpty()) return null
  // WILL_TRY_TO_INSTALL is logged once per event, before any per-session check, so it can be
  // followed by per-session skip decisions.
  BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
    project = project,
    kind = instrumentationKind,
    outcome = BreakpointInstrumentationOutcome.WILL_TRY_TO_INSTALL,
    language = language,
  )
  return Triple(debuggerSessions, javaBreakpoint, className)
}

private fun getInstrumentationClassNameForHotSwap(
  project: Project,
  xBreakpoint: XBreakpointBase<*, *, *>,
): InstrumentationClassNameOrFailResult? {
  return try {
    // The provider is called under a blocking read action; any failure other than control flow is
    // logged and treated as no class name.
    runReadActionBlocking {
      JvmBreakpointInstrumentationProvider.getInstrumentationClassNameIfPossible(project, xBreakpoint)
    }
  }
  catch (e: Throwable) {
    rethrowControlFlowException(e)
    fileLogger().warn("Cannot extract breakpoint instrumentation class name for ${xBreakpoint.type}", e)
    null
  }
}

/**
 * Per-session skip checks, run in order; the first that fails logs exactly one decision and
 * returns null. Attach and enabled state are checked again because this runs in a later task than
 * the project-wide checks.
 */
private fun findClassesToReloadForInstrumentationHotSwap(
  project: Project,
  session: DebuggerSession,
  javaBreakpoint: Breakpoint<*>,
  className: String,
  trigger: BreakpointInstrumentationHotSwapTrigger,
): Map<String, HotSwapClassFile>? {
  // Requires the manager thread, since it queries the debuggee and the requests manager directly.
  DebuggerManagerThreadImpl.assertIsManagerThread()

  val debugProcess = session.process
  if (!debugProcess.isAttached || !javaBreakpoint.isEnabled) return null

  // Without JVM class redefinition no hot swap is possible for this session.
  if (!debugProcess.canRedefineClasses()) {
    logHotSwapDecision(
      project = project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
      decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_CANNOT_REDEFINE_CLASSES,
    )
    return null
  }

  val requestsManager = debugProcess.requestsManager
  if (requestsManager.getInstrumentationInfo(javaBreakpoint) != null) {
    //breakpoint is already instrumented
    logHotSwapDecision(
      project = project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
      decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_ALREADY_INSTRUMENTED,
    )
    return null
  }

  // A class that is not loaded needs no hot swap.
  if (debugProcess.findLoadedClasses(null, className).isEmpty()) {
    logHotSwapDecision(
      project = project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
      decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_CLASS_NOT_LOADED,
    )
    return null
  }

  // Looks up the compiled class file to hot-swap for className; a missing entry means there is
  // nothing to reload.
  val hotSwapData = HotSwapManager.findExistingClassesForHotSwap(
    session,
    listOf(className),
    InstrumentationHotSwapProgress(project),
  )
  if (hotSwapData[className] == null) {
    logHotSwapDecision(
      project = project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
      decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_NO_HOT_SWAP_CLASS,
      reason = BreakpointInstrumentationHotSwapDecisionCause.HOT_SWAP_CLASS_NOT_FOUND,
    )
    return null
  }

  val instrumentationManager = debugProcess.instrumentationBreakpointManager
  // A breakpoint already waiting for its method to leave the stack is not scheduled twice.
  if (instrumentationManager.pendingBreakpointInstrumentationState.hasPendingRequests(javaBreakpoint)) {
    //PendingInstrumentationBreakpoint
    logHotSwapDecision(
      project = project,
      breakpoint = javaBreakpoint,
      trigger = trigger,
      decision = BreakpointInstrumentationHotSwapDecision.SKIPPED_ALREADY_PENDING,
    )
    return null
  }
  // The map is passed unchanged to the stack scan and, from there, to
  // reloadClassForInstrumentation.
  return hotSwapData
}
