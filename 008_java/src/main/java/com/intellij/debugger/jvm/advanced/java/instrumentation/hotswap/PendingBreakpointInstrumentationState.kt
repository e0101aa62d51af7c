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

/**
 * This tracks method-entry requests that wait for instrumentation, keyed by target method (class
 * name plus method key). Several breakpoints can share one request. The two maps are kept
 * mirrored: a breakpoint is present in pendingMethodKeysByBreakpoint exactly when it sits in the
 * breakpoints of some request.
 */
internal class PendingBreakpointInstrumentationState {
  private val pendingMethodKeysByBreakpoint = mutableMapOf<Breakpoint<*>, MutableSet<PendingInstrumentationRequestKey>>()
  private val pendingRequestByTargetMethod = mutableMapOf<PendingInstrumentationRequestKey, PendingInstrumentationRequest>()

  fun hasPendingRequests(javaBreakpoint: Breakpoint<*>): Boolean {
    return javaBreakpoint in pendingMethodKeysByBreakpoint
  }

  fun addBreakpointToExistingPendingRequest(
    javaBreakpoint: Breakpoint<*>,
    className: String,
    methodKey: String,
  ): Boolean {
    val request = pendingRequestByTargetMethod[PendingInstrumentationRequestKey(className, methodKey)] ?: return false
    addBreakpointToRequest(javaBreakpoint, request)
    return true
  }

  fun addPendingRequest(
    javaBreakpoint: Breakpoint<*>,
    className: String,
    methodKey: String,
    requestor: FilteredRequestor,
  ) {
    val key = PendingInstrumentationRequestKey(className, methodKey)
    val request = PendingInstrumentationRequest(key, requestor)
    // This overwrites any existing request for the same key without deleting its requestor.
    // Callers try addBreakpointToExistingPendingRequest first.
    pendingRequestByTargetMethod[key] = request
    addBreakpointToRequest(javaBreakpoint, request)
  }

  fun getPendingBreakpointsForClass(className: String): List<Breakpoint<*>> {
    // A linked set drops breakpoints that appear under several methods of the class, while keeping
    // the order in which they were first seen.
    val result = linkedSetOf<Breakpoint<*>>()
    pendingRequestByTargetMethod.values
      .filter { request -> request.key.className == className }
      .forEach { request -> result.addAll(request.breakpoints) }
    return result.toList()
  }

  fun getPendingBreakpointsForMethod(className: String, methodKey: String): List<Breakpoint<*>> {
    return pendingRequestByTargetMethod[PendingInstrumentationRequestKey(className, methodKey)]?.breakpoints?.toList().orEmpty()
  }

  /**
   * This returns true when the caller should treat the request as handled: it was removed, already
   * throttled, or cleared after retries ran out. It returns false when the key is unknown or the
   * policy keeps the requests enabled.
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
    // The requestor is already removed and a reinstall is pending. Report the request as throttled
    // without spending another retry step.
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
        session.process.deleteAllPendingRequests(request)
        return true
      }
      is PendingInstrumentationRetryDecision.RetryAfter -> {
        // The generation is bumped before scheduling, so any reinstall scheduled earlier sees a
        // mismatch and does nothing.
        val generation = ++request.retryGeneration
        val retryIndex = request.nextRetryDelayIndex
        // The index advances on every retry, so the policy hands out successive delays until it
        // returns StopRetrying.
        request.nextRetryDelayIndex++
        request.requestsTemporarilyRemoved = true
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
   * This returns how many requestors were deleted. A requestor is deleted only when its last
   * breakpoint leaves. For example, with two breakpoints sharing one method, removing one of them
   * returns 0.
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
    return pendingRequestByTargetMethod.values.count { request -> request.key.className == className }
  }

  @TestOnly
  fun getPendingRequestorsForClass(className: String): List<Requestor> {
    return pendingRequestByTargetMethod.values
      .filter { request -> request.key.className == className }
      .map { request -> request.requestor }
  }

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
    // The delay runs on the shared scheduler, and the work then hops back onto the debugger
    // manager thread, where all state of this class is changed.
    AppExecutorUtil.getAppScheduledExecutorService().schedule({
      executeOnDMT(session.process.managerThread) {
        reinstallPendingRequest(session, key, generation)
      }
    }, delayMillis, TimeUnit.MILLISECONDS)
  }

  private fun reinstallPendingRequest(
    session: DebuggerSession,
    key: PendingInstrumentationRequestKey,
    generation: Int,
  ) {
    DebuggerManagerThreadImpl.assertIsManagerThread()

    val debugProcess = session.process
    val request = pendingRequestByTargetMethod[key] ?: return
    // A detached process cannot take new requests, so the pending state is dropped instead of
    // retried.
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
    // This loops over a copy, because deletePendingInstrumentationRequests can remove breakpoints
    // from request.breakpoints during the loop. The membership check skips breakpoints already
    // dropped by an earlier step.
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
      targetMethods.forEach { method ->
        if (getPendingInstrumentationMethodKey(method) != key.methodKey) return@forEach
        hasMatchingTargetMethod = true
        // The request is placed at code index 0, which is the method's first instruction.
        val location = method.locationOfCodeIndex(0L)
        if (location == null) {
          hasMissingTargetLocation = true
          return@forEach
        }
        requestLocations.add(location)
      }

      if (!hasMatchingTargetMethod) {
        deletePendingInstrumentationRequests(
          debugProcess,
          javaBreakpoint,
          BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
          BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED,
        )
      }
    }

    // Every breakpoint was dropped in the loop, and each removal of the last breakpoint already
    // deleted the requestor, so there is nothing left to reinstall.
    if (request.breakpoints.isEmpty()) return
    // If any matching method lacks a location at code index 0, the reinstall is dropped entirely
    // rather than installed at some of the entries.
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
      // The flag is cleared before creating requests. If creation throws, the catch below deletes
      // the whole pending state anyway, so no half-restored request stays flagged.
      request.requestsTemporarilyRemoved = false
      requestLocations.forEach { location ->
        val breakpointRequest = debugProcess.requestsManager.createBreakpointRequest(request.requestor, location)
        debugProcess.requestsManager.enableRequest(breakpointRequest)
      }
    }
    catch (e: Throwable) {
      // Control-flow exceptions such as cancellation must propagate. Only real failures clear the
      // pending request.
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

  private fun DebugProcessImpl.deleteAllPendingRequests(request: PendingInstrumentationRequest) {
    // This works on a copy, because deletePendingRequests removes entries from
    // request.breakpoints.
    request.breakpoints.toList().forEach { javaBreakpoint ->
      deletePendingRequests(this, javaBreakpoint)
    }
  }
}
