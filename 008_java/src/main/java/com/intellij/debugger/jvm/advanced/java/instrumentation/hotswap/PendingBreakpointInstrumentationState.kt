/*
 * Keeps track of method-entry breakpoint requests for breakpoints that are waiting to be
 * instrumented by HotSwap, and decides when to install, retry, refresh or drop them. Each request
 * is placed at code index 0 of a target method and is keyed by class name and method key. One
 * requestor per method is shared by every breakpoint waiting on that method. The state class keeps
 * two maps in step: breakpoint to method keys, and method key to request. Top-level functions
 * install requests, refresh them after classes are reloaded, and pick the breakpoints whose
 * methods have left every stack for an external HotSwap. They also cancel requests across sessions
 * and merge stack-check results for decision logging. Throttling and reinstalling assert that they
 * run on the debugger manager thread, and scheduled reinstalls are passed back to that thread.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.executeOnDMT
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecision
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecisionCause
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapTrigger
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.util.concurrency.AppExecutorUtil
import com.sun.jdi.Location
import java.util.concurrent.TimeUnit
import org.jetbrains.annotations.TestOnly
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackCheckNotCompletedReason
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.sun.jdi.Method

/**
 * Holds the pending requests of one debug process. The two maps must agree: a breakpoint appears
 * in a request's breakpoint set exactly when that request's key is in the breakpoint's key set.
 * Only addBreakpointToRequest and deletePendingRequests change both maps.
 */
internal class PendingBreakpointInstrumentationState {
  /**
   * Reverse index used for removal: a breakpoint's entry exists only while its key set is
   * non-empty, because entries are created on first add and removed as a whole.
   */
  private val pendingMethodKeysByBreakpoint = mutableMapOf<Breakpoint<*>, MutableSet<PendingInstrumentationRequestKey>>()
  /**
   * One request per target method. The request owns the requestor whose JDI breakpoint requests
   * sit at that method's entry.
   */
  private val pendingRequestByTargetMethod = mutableMapOf<PendingInstrumentationRequestKey, PendingInstrumentationRequest>()

  /**
   * True exactly when the breakpoint waits on at least one method, since empty key sets are never
   * left in the map.
   */
  fun hasPendingRequests(javaBreakpoint: Breakpoint<*>): Boolean {
    return javaBreakpoint in pendingMethodKeysByBreakpoint
  }

  /**
   * Lets a breakpoint join a request another breakpoint already created for the same method. No
   * new JDI request is made. Returns false when no request exists, so the caller must create one.
   */
  fun addBreakpointToExistingPendingRequest(
    javaBreakpoint: Breakpoint<*>,
    className: String,
    methodKey: String,
  ): Boolean {
    val request = pendingRequestByTargetMethod[PendingInstrumentationRequestKey(className, methodKey)] ?: return false
    addBreakpointToRequest(javaBreakpoint, request)
    return true
  }

  /**
   * Replaces any request stored under the same key. The installer calls
   * addBreakpointToExistingPendingRequest first, so in that path the key is new here.
   */
  fun addPendingRequest(
    javaBreakpoint: Breakpoint<*>,
    className: String,
    methodKey: String,
    requestor: FilteredRequestor,
  ) {
    val key = PendingInstrumentationRequestKey(className, methodKey)
    val request = PendingInstrumentationRequest(key, requestor)
    pendingRequestByTargetMethod[key] = request
    addBreakpointToRequest(javaBreakpoint, request)
  }

  /**
   * Gathers breakpoints from every request of the class. The linked set drops a breakpoint that
   * waits on several methods of the class, for example on both pkg.A#run()V and pkg.A#stop()V, and
   * keeps first-seen order.
   */
  fun getPendingBreakpointsForClass(className: String): List<Breakpoint<*>> {
    val result = linkedSetOf<Breakpoint<*>>()
    pendingRequestByTargetMethod.values
      .filter { request -> request.key.className == className }
      .forEach { request -> result.addAll(request.breakpoints) }
    return result.toList()
  }

  /**
   * Returns a copy, so callers may delete requests while they iterate over it. Returns an empty
   * list when no request exists for the method.
   */
  fun getPendingBreakpointsForMethod(className: String, methodKey: String): List<Breakpoint<*>> {
    return pendingRequestByTargetMethod[PendingInstrumentationRequestKey(className, methodKey)]?.breakpoints?.toList().orEmpty()
  }

  /**
   * Called when a pending request is hit while its method is still on a stack. Returns false when
   * there is no request or the policy keeps the requests enabled. Returns true when the request
   * was already removed for a retry, was cleared because retries ran out, or was removed and
   * scheduled for reinstall. For example, with nextRetryDelayIndex 0 and a RetryAfter decision,
   * the generation goes up, the index becomes 1, and the JDI requests are deleted until the
   * scheduled reinstall runs.
   */
  fun throttlePendingRequest(
    session: DebuggerSession,
    className: String,
    methodKey: String,
    stackCheckResult: BreakpointMethodStackCheckResult?,
  ): Boolean {
    DebuggerManagerThreadImpl.assertIsManagerThread()

    val key = PendingInstrumentationRequestKey(className, methodKey)
    val request = pendingRequestByTargetMethod[key] ?: return false
    // A retry is already waiting, so nothing is changed and the event still counts as handled.
    if (request.requestsTemporarilyRemoved) return true

    when (val retryDecision = PendingBreakpointInstrumentationRetryPolicy.nextRetryDecision(request.nextRetryDelayIndex)) {
      PendingInstrumentationRetryDecision.KeepRequestsEnabled -> return false
      PendingInstrumentationRetryDecision.StopRetrying -> {
        logPendingRetryDecision(
          session.process.project,
          request.breakpoints,
          BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
          BreakpointInstrumentationHotSwapDecisionCause.RETRY_EXHAUSTED,
          stackCheckResult,
          request.nextRetryDelayIndex,
        )
        // Drops every breakpoint of the request, which deletes the request and its requestor once
        // the last breakpoint is gone.
        session.process.deleteAllPendingRequests(request)
        return true
      }
      is PendingInstrumentationRetryDecision.RetryAfter -> {
        // Raising the generation makes any reinstall scheduled earlier stale, because
        // reinstallPendingRequest compares its captured generation with this value.
        val generation = ++request.retryGeneration
        // The logged retry index is the one that chose this delay, read before it is advanced.
        val retryIndex = request.nextRetryDelayIndex
        request.nextRetryDelayIndex++
        request.requestsTemporarilyRemoved = true
        // Only the JDI requests are deleted. The map entry and the breakpoint links stay, so the
        // reinstall can rebuild the requests with the same requestor.
        session.process.requestsManager.deleteRequest(request.requestor)
        logPendingRetryDecision(
          session.process.project,
          request.breakpoints,
          BreakpointInstrumentationHotSwapDecision.SCHEDULE_PENDING_RETRY,
          BreakpointInstrumentationHotSwapDecisionCause.METHOD_IN_STACK,
          stackCheckResult,
          retryIndex,
        )
        schedulePendingRequestReinstall(session, key, generation, retryDecision.delayMillis)
        return true
      }
    }
  }

  /**
   * Returns how many requestors were actually deleted. A shared requestor goes only when its last
   * breakpoint leaves. For example, if A and B share one method, deleting A returns 0 and then
   * deleting B returns 1. A breakpoint with no pending requests returns 0.
   */
  fun deletePendingRequests(debugProcess: DebugProcessImpl, javaBreakpoint: Breakpoint<*>): Int {
    val methodKeys = pendingMethodKeysByBreakpoint.remove(javaBreakpoint) ?: return 0
    var removedRequestors = 0
    methodKeys.forEach { methodKey ->
      val request = pendingRequestByTargetMethod[methodKey] ?: return@forEach
      request.breakpoints.remove(javaBreakpoint)
      if (request.breakpoints.isEmpty()) {
        pendingRequestByTargetMethod.remove(methodKey)
        debugProcess.requestsManager.deleteRequest(request.requestor)
        removedRequestors++
      }
    }
    return removedRequestors
  }

  fun getPendingRequestorCountForClass(className: String): Int {
    // Counts one per target method, not per breakpoint, because breakpoints sharing a method share
    // one request.
    return pendingRequestByTargetMethod.values.count { request -> request.key.className == className }
  }

  @TestOnly
  fun getPendingRequestorsForClass(className: String): List<Requestor> {
    return pendingRequestByTargetMethod.values
      .filter { request -> request.key.className == className }
      .map { request -> request.requestor }
  }

  /**
   * Updates both indexes together so they keep agreeing. Adding the same breakpoint twice changes
   * nothing, because both collections are sets.
   */
  private fun addBreakpointToRequest(javaBreakpoint: Breakpoint<*>, request: PendingInstrumentationRequest) {
    pendingMethodKeysByBreakpoint.getOrPut(javaBreakpoint, ::linkedSetOf).add(request.key)
    request.breakpoints.add(javaBreakpoint)
  }

  private fun schedulePendingRequestReinstall(
    session: DebuggerSession,
    key: PendingInstrumentationRequestKey,
    generation: Int,
    delayMillis: Long,
  ) {
    // The scheduler thread only waits out the delay. The reinstall itself is posted to the
    // debugger manager thread, which is where the maps are read and changed.
    AppExecutorUtil.getAppScheduledExecutorService().schedule({
      session.process.managerThread.executeOnDMT {
        reinstallPendingRequest(session, key, generation)
      }
    }, delayMillis, TimeUnit.MILLISECONDS)
  }

  /**
   * Recreates the JDI requests that throttlePendingRequest removed. Before doing so it checks each
   * breakpoint again, drops those that no longer apply, and resolves fresh method-entry locations
   * for the rest.
   */
  private fun reinstallPendingRequest(
    session: DebuggerSession,
    key: PendingInstrumentationRequestKey,
    generation: Int,
  ) {
    DebuggerManagerThreadImpl.assertIsManagerThread()

    val debugProcess = session.process
    // The request may have been deleted during the delay, for example when its breakpoint was
    // removed.
    val request = pendingRequestByTargetMethod[key] ?: return
    // When the process is detached, no requests can be created, so all breakpoints of the request
    // are cleared.
    if (!debugProcess.isAttached) {
      logHotSwapDecision(
        debugProcess.project,
        request.breakpoints,
        BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.DEBUG_PROCESS_DETACHED,
      )
      debugProcess.deleteAllPendingRequests(request)
      return
    }
    // Skip if the requests were already restored or a newer retry has been scheduled
    if (!request.requestsTemporarilyRemoved || request.retryGeneration != generation) return

    val requestLocations = linkedSetOf<Location>()
    var hasMissingTargetLocation = false
    // Iterates over a copy, because each deletion removes the breakpoint from request.breakpoints
    // during the loop.
    request.breakpoints.toList().forEach { javaBreakpoint ->
      if (javaBreakpoint !in request.breakpoints) return@forEach
      if (!isPendingInstrumentationRequestStillCorrect(debugProcess, javaBreakpoint)) {
        deletePendingInstrumentationRequests(
          debugProcess,
          javaBreakpoint,
          BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
          BreakpointInstrumentationHotSwapDecisionCause.REQUEST_NO_LONGER_CORRECT,
        )
        return@forEach
      }

      // Target methods are resolved anew without a suspend context, because the process is not
      // suspended for this scheduled work.
      val targetMethods = findBreakpointTargetMethods(debugProcess, null, javaBreakpoint, key.className)
      if (targetMethods == null) {
        deletePendingInstrumentationRequests(
          debugProcess,
          javaBreakpoint,
          BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
          BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
        )
        return@forEach
      }
      var hasMatchingTargetMethod = false
      // Only methods whose key equals this request's key count. Other target methods of the
      // breakpoint belong to other requests.
      targetMethods.forEach { method ->
        if (method.pendingInstrumentationMethodKey != key.methodKey) return@forEach
        hasMatchingTargetMethod = true
        // Code index 0 is the method's entry, where the pending request must fire.
        val location = method.locationOfCodeIndex(0L)
        if (location == null) {
          hasMissingTargetLocation = true
          return@forEach
        }
        requestLocations.add(location)
      }

      // The breakpoint no longer targets this method, so its pending requests are dropped.
      if (!hasMatchingTargetMethod) {
        deletePendingInstrumentationRequests(
          debugProcess,
          javaBreakpoint,
          BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
          BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
        )
      }
    }

    // Every breakpoint was dropped. The last deletion already removed the request and deleted its
    // requestor.
    if (request.breakpoints.isEmpty()) return
    // One matching method without an entry location is enough to clear the whole request instead
    // of installing it partly.
    if (hasMissingTargetLocation) {
      Logger.getInstance(PendingBreakpointInstrumentationState::class.java)
        .warn("Cannot reinstall pending HotSwap breakpoint for ${key.className}: no target method entry locations")
      logHotSwapDecision(
        debugProcess.project,
        request.breakpoints,
        BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.TARGET_LOCATION_MISSING,
      )
      debugProcess.deleteAllPendingRequests(request)
      return
    }
    // No breakpoint produced a location, so there is nothing to reinstall.
    if (requestLocations.isEmpty()) {
      logHotSwapDecision(
        debugProcess.project,
        request.breakpoints,
        BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.NO_TARGET_LOCATIONS,
      )
      debugProcess.deleteAllPendingRequests(request)
      return
    }

    try {
      // The flag is cleared before the requests are created. If creation fails, the catch clears
      // the whole request anyway.
      request.requestsTemporarilyRemoved = false
      requestLocations.forEach { location ->
        val breakpointRequest = debugProcess.requestsManager.createBreakpointRequest(request.requestor, location)
        debugProcess.requestsManager.enableRequest(breakpointRequest)
      }
    }
    catch (e: Throwable) {
      // Control-flow exceptions such as cancellation are passed on. Other failures are logged and
      // clear the request.
      rethrowControlFlowException(e)
      logHotSwapDecision(
        debugProcess.project,
        request.breakpoints,
        BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.REQUEST_CREATE_FAILED,
      )
      debugProcess.deleteAllPendingRequests(request)
      Logger.getInstance(PendingBreakpointInstrumentationState::class.java)
        .warn("Cannot reinstall pending HotSwap breakpoint for ${key.className}", e)
    }
  }

  /**
   * Clears each breakpoint of the request in full, including its pending requests on other
   * methods, not only this request. It iterates over a copy because deletePendingRequests removes
   * breakpoints from the set.
   */
  private fun DebugProcessImpl.deleteAllPendingRequests(request: PendingInstrumentationRequest) {
    request.breakpoints.toList().forEach { javaBreakpoint ->
      deletePendingRequests(this, javaBreakpoint)
    }
  }
}

/**
 * Name of the registry setting for the pending retry delays in milliseconds. It is not read in
 * this file.
 */
const val pendingInstrumentationRetryDelaysRegistryKey = "debugger.breakpoint.instrumentation.pending.retry.delays.ms"

/**
 * Removes every pending request of the breakpoint in its process. A decision is logged only when
 * at least one requestor was actually deleted and a trigger was given, so callers can pass no
 * trigger to delete silently.
 */
internal fun deletePendingInstrumentationRequests(
  debugProcess: DebugProcessImpl,
  javaBreakpoint: Breakpoint<*>,
  trigger: BreakpointInstrumentationHotSwapTrigger? = null,
  reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
  stackCheckResult: BreakpointMethodStackCheckResult? = null
) {
  val removedPendingRequestorCount = debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState
    .deletePendingRequests(debugProcess, javaBreakpoint)
  if (removedPendingRequestorCount != 0 && trigger != null) {
    logHotSwapDecision(
      debugProcess.project,
      javaBreakpoint,
      trigger,
      BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
      reason,
      stackCheckResult
    )
  }
}

/**
 * Returns the pending breakpoints whose target methods are on no stack, so they can be included in
 * an external HotSwap. Breakpoints that are no longer correct are deleted. Breakpoints whose
 * methods are unresolved, still on a stack, or not fully checked are left out but stay pending.
 */
internal fun findPendingBreakpointsSafeForExternalHotSwap(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl,
  className: String,
  pendingBreakpoints: List<Breakpoint<*>>
): List<Breakpoint<*>> {
  val safeBreakpoints = mutableListOf<Breakpoint<*>>()
  for (breakpoint in pendingBreakpoints) {
    if (!isPendingInstrumentationRequestStillCorrect(debugProcess, breakpoint)) {
      deletePendingInstrumentationRequests(
        debugProcess,
        breakpoint,
        BreakpointInstrumentationHotSwapTrigger.EXTERNAL_HOT_SWAP_TRIGGER,
        BreakpointInstrumentationHotSwapDecisionCause.REQUEST_NO_LONGER_CORRECT
      )
      continue
    }

    val pendingTargetMethods = findBreakpointTargetMethods(debugProcess, suspendContext, breakpoint, className)
    if (pendingTargetMethods == null) {
      logStackCheckTargetMethodsNotResolvedDecisionForExternalHotSwap(debugProcess.project, breakpoint)
      continue
    }
    // One stack check covers all of the breakpoint's target methods, using the given suspend
    // context.
    val stackCheckResult = checkBreakpointTargetMethodsInStack(debugProcess, suspendContext, pendingTargetMethods, className, 0)
    when (stackCheckResult.stackState) {
      BreakpointInstrumentationStackState.NO_METHOD_IN_STACK -> {
        safeBreakpoints.add(breakpoint)
        logHotSwapDecision(
          debugProcess.project,
          breakpoint,
          BreakpointInstrumentationHotSwapTrigger.EXTERNAL_HOT_SWAP_TRIGGER,
          BreakpointInstrumentationHotSwapDecision.INCLUDE_PENDING_IN_EXTERNAL_HOT_SWAP,
          BreakpointInstrumentationHotSwapDecisionCause.METHOD_LEFT_STACK,
          stackCheckResult
        )
      }
      BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK -> {
        // The method is still on a stack, so this breakpoint is left out.
      }
      BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED -> {
        logHotSwapDecision(
          debugProcess.project,
          breakpoint,
          BreakpointInstrumentationHotSwapTrigger.EXTERNAL_HOT_SWAP_TRIGGER,
          BreakpointInstrumentationHotSwapDecision.SKIPPED_STACK_SCAN_NOT_COMPLETED,
          BreakpointInstrumentationHotSwapDecisionCause.STACK_SCAN_NOT_COMPLETED,
          stackCheckResult
        )
      }
      // The stack check is not expected to return this state, so it is only logged.
      BreakpointInstrumentationStackState.STACK_NOT_CHECKED -> {
        logUnexpectedStackNotCheckedAfterStackCheck()
      }
    }
  }
  return safeBreakpoints
}

/**
 * After an external reload, every reloaded class that still has pending breakpoints gets its
 * requests rebuilt. Classes without pending breakpoints are skipped.
 */
internal fun refreshPendingInstrumentationBreakpointsForReloadedClasses(session: DebuggerSession, reloadedClasses: Set<String>) {
  val debugProcess = session.process
  val pendingBreakpoints = debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState
  reloadedClasses.forEach { className ->
    val breakpoints = pendingBreakpoints.getPendingBreakpointsForClass(className)
    if (breakpoints.isNotEmpty()) {
      refreshPendingInstrumentationBreakpoints(
        session,
        null,
        className,
        breakpoints,
        BreakpointInstrumentationHotSwapDecisionCause.EXTERNAL_HOT_SWAP_REASON
      )
    }
  }
}

/**
 * Deletes the breakpoints' pending requests and installs them again against freshly resolved
 * target methods. The trigger follows the reason: an external HotSwap reason gives
 * EXTERNAL_HOT_SWAP_TRIGGER, and any other reason gives PENDING_METHOD_ENTRY.
 */
internal fun refreshPendingInstrumentationBreakpoints(
  session: DebuggerSession,
  suspendContext: SuspendContextImpl?,
  className: String,
  javaBreakpoints: List<Breakpoint<*>>,
  reason: BreakpointInstrumentationHotSwapDecisionCause
) {
  val debugProcess = session.process
  // Duplicates are removed so that each breakpoint is logged, deleted and installed only once.
  val uniqueBreakpoints = javaBreakpoints.distinct()
  val trigger = if (reason == BreakpointInstrumentationHotSwapDecisionCause.EXTERNAL_HOT_SWAP_REASON) {
    BreakpointInstrumentationHotSwapTrigger.EXTERNAL_HOT_SWAP_TRIGGER
  }
  else {
    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY
  }
  if (uniqueBreakpoints.isNotEmpty()) {
    logHotSwapDecision(
      debugProcess.project,
      uniqueBreakpoints,
      trigger,
      BreakpointInstrumentationHotSwapDecision.REFRESH_PENDING_REQUESTS,
      reason
    )
  }
  // Deleted without a trigger so no per-breakpoint clear is logged. The refresh decision above
  // already records it. Deleting first also keeps hasPendingRequests from making the install skip
  // as already pending.
  uniqueBreakpoints.forEach { deletePendingInstrumentationRequests(debugProcess, it) }
  uniqueBreakpoints.forEach { javaBreakpoint ->
    if (!isPendingInstrumentationRequestStillCorrect(debugProcess, javaBreakpoint)) {
      logHotSwapDecision(
        debugProcess.project,
        javaBreakpoint,
        trigger,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.REQUEST_NO_LONGER_CORRECT
      )
      return@forEach
    }
    val targetMethods = findBreakpointTargetMethods(debugProcess, suspendContext, javaBreakpoint, className)
    if (targetMethods == null) {
      logHotSwapDecision(
        debugProcess.project,
        javaBreakpoint,
        trigger,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED
      )
      return@forEach
    }
    // The install result is ignored here, because the install logs its own decision.
    installPendingInstrumentationBreakpointInSession(session, javaBreakpoint, className, targetMethods, trigger)
  }
}

/**
 * Places entry requests on the target methods so the breakpoint can be instrumented once those
 * methods are entered again. Returns true when the breakpoint is already pending or the requests
 * were installed. Returns false when the mode is off, no methods or locations are found, or
 * creating a request fails. Every decision goes through logDecision, which tests can replace.
 */
internal fun installPendingInstrumentationBreakpointInSession(
  session: DebuggerSession,
  javaBreakpoint: Breakpoint<*>,
  className: String,
  targetMethods: Set<Method>,
  trigger: BreakpointInstrumentationHotSwapTrigger,
  stackCheckResult: BreakpointMethodStackCheckResult? = null,
  logDecision: (BreakpointInstrumentationHotSwapDecisionLogData) -> Unit = { decision -> decision.log() }
): Boolean {
  // Pending installation happens only when the HotSwap mode is at least
  // WITH_INSTRUMENTATION_PENDING.
  if (!isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.WITH_INSTRUMENTATION_PENDING)) {
    return false
  }

  val debugProcess = session.process
  val pendingState = debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState
  // A breakpoint that is already pending counts as success and is not installed a second time.
  if (pendingState.hasPendingRequests(javaBreakpoint)) {
    logDecision(
      hotSwapDecisionLogData(
        debugProcess.project,
        javaBreakpoint,
        trigger,
        BreakpointInstrumentationHotSwapDecision.SKIPPED_ALREADY_PENDING
      )
    )
    return true
  }
  if (targetMethods.isEmpty()) {
    logDecision(
      hotSwapDecisionLogData(
        debugProcess.project,
        javaBreakpoint,
        trigger,
        BreakpointInstrumentationHotSwapDecision.SKIPPED_TARGET_METHODS_NOT_RESOLVED,
        BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
        stackCheckResult
      )
    )
    return false
  }

  // Entry locations are grouped by method key, for example pkg.A#run()V, so that methods with an
  // equal key share one requestor.
  val targetLocationsByMethodKey = mutableMapOf<String, MutableList<Location>>()
  var hasMissingTargetLocation = false
  for (method in targetMethods) {
    val methodKey = method.pendingInstrumentationMethodKey
    val location = method.locationOfCodeIndex(0)
    if (location == null) {
      hasMissingTargetLocation = true
      continue
    }
    targetLocationsByMethodKey.getOrPut(methodKey) { mutableListOf() }.add(location)
  }
  // Checked before any request exists, so aborting here leaves nothing to clean up.
  if (hasMissingTargetLocation) {
    fileLogger()
      .warn("Cannot install pending HotSwap breakpoint for $className: no target method entry locations")
    logDecision(
      hotSwapDecisionLogData(
        debugProcess.project,
        javaBreakpoint,
        trigger,
        BreakpointInstrumentationHotSwapDecision.CLEAR_PENDING_REQUEST,
        BreakpointInstrumentationHotSwapDecisionCause.TARGET_LOCATION_MISSING,
        stackCheckResult
      )
    )
    return false
  }

  var installedRequestors = 0
  try {
    for ((methodKey, locations) in targetLocationsByMethodKey) {
      // Joining an existing request needs no new JDI requests and is not counted as installed.
      if (pendingState.addBreakpointToExistingPendingRequest(javaBreakpoint, className, methodKey)) {
        continue
      }

      val requestor = PendingBreakpointInstrumentationRequestor(session, className, methodKey)
      pendingState.addPendingRequest(javaBreakpoint, className, methodKey, requestor)
      // Counted before the JDI requests are created. If creation throws, the count is no longer
      // used.
      installedRequestors++
      for (location in locations) {
        val request = debugProcess.requestsManager.createBreakpointRequest(requestor, location)
        debugProcess.requestsManager.enableRequest(request)
      }
    }
  }
  catch (e: Throwable) {
    rethrowControlFlowException(e)
    // Removes whatever this breakpoint had registered so far, including requests made earlier in
    // the loop. A shared requestor is deleted only if this breakpoint was its last one.
    deletePendingInstrumentationRequests(
      debugProcess,
      javaBreakpoint,
      trigger,
      BreakpointInstrumentationHotSwapDecisionCause.REQUEST_CREATE_FAILED,
      stackCheckResult
    )
    fileLogger().warn("Cannot install pending HotSwap breakpoint for $className", e)
    return false
  }

  // The success log reports only the requestors created here, which is 0 when the breakpoint
  // joined existing requests for every method.
  logDecision(
    hotSwapDecisionLogData(
      debugProcess.project,
      javaBreakpoint,
      trigger,
      BreakpointInstrumentationHotSwapDecision.INSTALL_PENDING_REQUEST,
      BreakpointInstrumentationHotSwapDecisionCause.METHOD_IN_STACK,
      stackCheckResult,
      installedPendingRequestors = installedRequestors
    )
  )
  return true
}

/**
 * Deletes the pending instrumentation requests of [javaBreakpoint] in every attached debugger session.
 *
 * The decision is logged only if [trigger] is not null and some requests were removed.
 */
internal fun cancelPendingInstrumentationHotSwap(
  project: Project,
  javaBreakpoint: Breakpoint<*>,
  reason: BreakpointInstrumentationHotSwapDecisionCause,
  trigger: BreakpointInstrumentationHotSwapTrigger?
) {
  // A session is used only when both the session and its process report being attached.
  val applicationSessions = DebuggerManagerEx.getInstanceEx(project).sessions
    .filter { session -> session.isAttached && session.process.isAttached }

  for (session in applicationSessions) {
    val managerThread = session.process.managerThread
    // The deletion is posted to each session's manager thread, so it may still be pending when
    // this function returns.
    managerThread.executeOnDMT {
      deletePendingInstrumentationRequests(
        session.process,
        javaBreakpoint,
        trigger,
        reason
      )
    }
  }
}

/**
 * The key joins the declaring type name, a '#', the method name and the JVM signature, for example
 * pkg.A#run()V.
 */
internal val Method.pendingInstrumentationMethodKey: String
  get() = "${declaringType().name()}#${name()}${signature()}"

/**
 * A pending request is still needed only while the process is attached, the breakpoint is enabled,
 * and the requests manager holds no instrumentation info for the breakpoint.
 */
internal fun isPendingInstrumentationRequestStillCorrect(debugProcess: DebugProcessImpl, pendingBreakpoint: Breakpoint<*>): Boolean {
  if (!debugProcess.isAttached || !pendingBreakpoint.isEnabled) {
    return false
  }

  return debugProcess.requestsManager.getInstrumentationInfo(pendingBreakpoint) == null
}

/**
 * Merges the stack-check results of several method keys into one for logging. Keys without a
 * result are ignored, and the result is null when none of them has one.
 */
internal fun stackCheckResultForMethodKeys(
  methodKeys: Collection<String>,
  stackCheckResultsByMethodKey: Map<String, BreakpointMethodStackCheckResult>
): BreakpointMethodStackCheckResult? {
  val results = methodKeys.mapNotNull { stackCheckResultsByMethodKey[it] }
  if (results.isEmpty()) {
    return null
  }

  // The first state in this priority list found in any result wins, and NO_METHOD_IN_STACK applies
  // only when all results have it. For example, NO_METHOD_IN_STACK with
  // METHOD_CHECK_WAS_NOT_COMPLETED merges to METHOD_CHECK_WAS_NOT_COMPLETED.
  val stackState = listOf(
    BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK,
    BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
    BreakpointInstrumentationStackState.STACK_NOT_CHECKED
  ).firstOrNull { state -> results.any { it.stackState == state } }
    ?: BreakpointInstrumentationStackState.NO_METHOD_IN_STACK
  // The not-completed reason is taken from the first result that has a real reason, and only when
  // the merged state is METHOD_CHECK_WAS_NOT_COMPLETED.
  val stackCheckNotCompletedReason = if (stackState == BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED) {
    results.firstNotNullOfOrNull {
      it.stackCheckNotCompletedReason.takeIf { reason ->
        reason != BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON
      }
    } ?: BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON
  }
  else {
    BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON
  }

  return BreakpointMethodStackCheckResult(
    stackState = stackState,
    stackCheckNotCompletedReason = stackCheckNotCompletedReason,
    currentThreadJdiScanDurationMs = results.sumStackCheckDuration { it.currentThreadJdiScanDurationMs },
    helperScanDurationMs = results.sumStackCheckDuration { it.helperScanDurationMs },
    incompleteStacksJdiRecheckDurationMs = results.sumStackCheckDuration { it.incompleteStacksJdiRecheckDurationMs },
    jdiStacksToRecheck = results.sumStackCheckDuration { it.jdiStacksToRecheck?.toLong() }?.toInt()
  )
}

/**
 * Sums the selected values and skips the missing ones. It returns null rather than 0 when none is
 * present: [null, 5, 3] gives 8 and [null, null] gives null.
 */
private fun Collection<BreakpointMethodStackCheckResult>.sumStackCheckDuration(
  selector: (BreakpointMethodStackCheckResult) -> Long?
): Long? {
  val values = mapNotNull(selector)
  return values.takeIf { it.isNotEmpty() }?.sum()
}

/**
 * Logs a retry or clear decision for a pending method entry. When no stack-check result is given,
 * the stack state is logged as METHOD_PRESENT_IN_STACK.
 */
internal fun logPendingRetryDecision(
  project: Project,
  breakpoints: Collection<Breakpoint<*>>,
  decision: BreakpointInstrumentationHotSwapDecision,
  reason: BreakpointInstrumentationHotSwapDecisionCause,
  stackCheckResult: BreakpointMethodStackCheckResult?,
  retryIndex: Int
) {
  val trigger = BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY
  val stackState = stackCheckResult?.stackState ?: BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK
  logHotSwapDecision(
    project,
    breakpoints,
    trigger,
    decision,
    reason,
    stackCheckResult,
    stackState,
    retryIndex = retryIndex
  )
}

/**
 * Logs an install by pending HotSwap with the stack state fixed at NO_METHOD_IN_STACK and the
 * cause METHOD_LEFT_STACK, and passes the suspend-all evaluation time to the log.
 */
internal fun logPendingHotSwapInstallDecision(
  project: Project,
  breakpoints: Collection<Breakpoint<*>>,
  stackCheckResult: BreakpointMethodStackCheckResult?,
  suspendAllEvaluationDurationMs: Long?
) {
  hotSwapDecisionLogData(
    project,
    breakpoints,
    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
    BreakpointInstrumentationHotSwapDecision.INSTALL_BY_PENDING_HOT_SWAP,
    BreakpointInstrumentationHotSwapDecisionCause.METHOD_LEFT_STACK,
    stackCheckResult,
    BreakpointInstrumentationStackState.NO_METHOD_IN_STACK
  ).log(suspendAllEvaluationDurationMs = suspendAllEvaluationDurationMs)
}

/**
 * Records that the stack was never checked because the target methods could not be resolved.
 */
private fun logStackCheckTargetMethodsNotResolvedDecisionForExternalHotSwap(project: Project, breakpoint: Breakpoint<*>) {
  logHotSwapDecision(
    project,
    breakpoint,
    BreakpointInstrumentationHotSwapTrigger.EXTERNAL_HOT_SWAP_TRIGGER,
    BreakpointInstrumentationHotSwapDecision.SKIPPED_TARGET_METHODS_NOT_RESOLVED,
    BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
    stackState = BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
    stackCheckNotCompletedReason = BreakpointInstrumentationStackCheckNotCompletedReason.TARGET_METHODS_WERE_NOT_RESOLVED
  )
}

/**
 * Test accessors that read the pending and transaction state through the process's instrumentation
 * breakpoint manager.
 */
@TestOnly
fun hasPendingBreakpointInstrumentationRequestForTest(debugProcess: DebugProcessImpl, javaBreakpoint: Breakpoint<*>): Boolean =
  debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState.hasPendingRequests(javaBreakpoint)

@TestOnly
fun getPendingBreakpointInstrumentationRequestorCountForTest(debugProcess: DebugProcessImpl, className: String): Int =
  debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState.getPendingRequestorCountForClass(className)

@TestOnly
fun getPendingBreakpointInstrumentationRequestorsForTest(debugProcess: DebugProcessImpl, className: String): List<Requestor> =
  debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState.getPendingRequestorsForClass(className)

@TestOnly
fun hasHotSwapInstrumentationRequestForTest(debugProcess: DebugProcessImpl, className: String): Boolean =
  debugProcess.instrumentationBreakpointManager.hotSwapInstrumentationTransactionState.hasInstrumentationRequestFor(className)
