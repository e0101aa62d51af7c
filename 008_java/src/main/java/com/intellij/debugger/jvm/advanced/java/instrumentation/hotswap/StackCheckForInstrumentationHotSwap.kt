/*
 * Decides whether any of a set of target methods is active on a thread stack of the debugged VM,
 * so that a class HotSwap for breakpoint instrumentation can be skipped when it is. The entry
 * point first walks the suspended thread's own stack through JDI under a deadline. It then runs a
 * MethodInvokeUtils scan over the other threads and rechecks by JDI any stacks that scan reports
 * as incomplete. Each outcome becomes a BreakpointMethodStackCheckResult carrying a state, a
 * not-completed reason where applicable, and per-phase durations. Test hooks stored as
 * debug-process user data can cap the scan depth and observe rechecks.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.MethodInvokeUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackCheckNotCompletedReason
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.RegistryManager
import com.sun.jdi.Method
import com.sun.jdi.ObjectCollectedException
import org.jetbrains.annotations.TestOnly

/**
 * Upper bound on frames requested per JDI frames() call; a 2500-frame stack is fetched as 1024,
 * 1024 and 452.
 */
private const val methodStackJdiFrameBatchSize: Int = 1024

/**
 * When set on the debug process, its value is passed as maxDepth to the MethodInvokeUtils scan;
 * otherwise that scan runs with its own default depth.
 */
@TestOnly
internal val METHOD_STACK_SCAN_MAX_DEPTH_FOR_TEST_KEY: Key<Int> =
  Key("method.stack.scan.max.depth.for.test")

/**
 * Called with each rechecked thread's name right after its JDI walk, including a walk that finds a
 * target.
 */
@TestOnly
internal val METHOD_STACK_INCOMPLETE_STACKS_JDI_RECHECK_CALLBACK_FOR_TEST_KEY: Key<(String) -> Unit> =
  Key("method.stack.incomplete.stacks.jdi.recheck.callback.for.test")

/**
 * Reads the registry value as an Int, falling back to 200 when unset, and widens it to Long.
 */
internal fun getMethodStackJdiCheckTimeoutMillis(): Long {
  return RegistryManager.getInstance().intValue(
    "debugger.breakpoint.instrumentation.method.stack.jdi.check.timeout.ms",
    200,
  ).toLong()
}

/**
 * Logs at error level, so the message surfaces as an internal error rather than a plain log line.
 */
internal fun logUnexpectedStackNotCheckedAfterStackCheck() {
  fileLogger().error("Unexpected STACK_NOT_CHECKED after breakpoint target method stack check")
}

/**
 * The current thread's JDI result wins first: a match or a timeout returns without running the
 * helper scan. Only NOT_FOUND, or a missing current thread, falls through to the helper scan and
 * its incomplete-stack recheck.
 */
internal fun checkBreakpointTargetMethodsInStack(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl,
  targetMethods: Set<Method>,
  className: String,
  currentThreadFramesToSkip: Int,
): BreakpointMethodStackCheckResult {
  // An empty target set cannot match, so no VM work is done.
  if (targetMethods.isEmpty()) return BreakpointMethodStackCheckResult.notPresent

  return try {
    // Stays null when the suspend context has no thread, and every result then carries no
    // current-thread duration.
    var currentThreadJdiScanDurationMs: Long? = null
    val currentThread = suspendContext.thread
    currentThread?.let { threadProxy ->
      val jdiCheckDeadline = MethodStackJdiCheckDeadline()
      val currentThreadJdiCheckStartedAt = System.nanoTime()
      // framesToSkip drops that many top frames of the current thread before matching.
      val currentThreadJdiCheckResult =
        hasTargetMethodInThreadStack(
          threadProxy = threadProxy,
          targetMethods = targetMethods,
          deadline = jdiCheckDeadline,
          framesToSkip = currentThreadFramesToSkip,
        )
      // Measured before branching, so both the match and the timeout results report it.
      currentThreadJdiScanDurationMs = elapsedMs(currentThreadJdiCheckStartedAt)
      when (currentThreadJdiCheckResult) {
        MethodStackJdiCheckResult.FOUND ->
          return BreakpointMethodStackCheckResult.present.copy(
            currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          )
        MethodStackJdiCheckResult.NOT_FOUND -> Unit
        // A timed-out walk proves nothing either way, so the check is reported as not completed
        // instead of not present.
        MethodStackJdiCheckResult.TIMED_OUT -> {
          fileLogger().warn(
            "Skip HotSwap $className to install breakpoint instrumentation: current thread stack JDI check timed out after ${methodStackScanElapsed(jdiCheckDeadline.elapsedMillis())}",
          )
          return BreakpointMethodStackCheckResult(
            BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
            BreakpointInstrumentationStackCheckNotCompletedReason.CURRENT_THREAD_JDI_TIMEOUT,
            currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          )
        }
      }
    }

    val evaluationContext = EvaluationContextImpl(suspendContext, suspendContext.frameProxy)
    // The current thread is passed as threadToSkip because its stack was already walked above.
    val methodStackScanResult =
      debugProcess.getUserData(METHOD_STACK_SCAN_MAX_DEPTH_FOR_TEST_KEY)
        ?.let { maxDepth ->
          MethodInvokeUtils.findAnyOfSpecifiedMethodsInAnyThreadStack(
            evaluationContext = evaluationContext,
            specifiedMethods = targetMethods,
            maxDepth = maxDepth,
            threadToSkip = currentThread?.threadReference,
          )
        } ?: MethodInvokeUtils.findAnyOfSpecifiedMethodsInAnyThreadStack(
          evaluationContext = evaluationContext,
          specifiedMethods = targetMethods,
          threadToSkip = currentThread?.threadReference,
        )

    when (methodStackScanResult.status) {
      MethodInvokeUtils.MethodStackScanStatus.FOUND ->
        BreakpointMethodStackCheckResult.present.copy(
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          helperScanDurationMs = methodStackScanResult.elapsedMillis,
        )
      MethodInvokeUtils.MethodStackScanStatus.NOT_FOUND ->
        BreakpointMethodStackCheckResult.notPresent.copy(
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          helperScanDurationMs = methodStackScanResult.elapsedMillis,
        )
      // Threads whose stacks the helper could not fully read are rechecked by JDI, which decides
      // the final result.
      MethodInvokeUtils.MethodStackScanStatus.INCOMPLETE_STACKS ->
        hasTargetMethodInIncompleteStacks(
          debugProcess = debugProcess,
          methodStackScanResult = methodStackScanResult,
          targetMethods = targetMethods,
          className = className,
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
        )
      // Too many incomplete stacks makes a recheck impractical, so the result is not completed
      // with the helper duration attached.
      MethodInvokeUtils.MethodStackScanStatus.TOO_MANY_INCOMPLETE_STACKS -> {
        fileLogger().warn(
          "Skip HotSwap $className to install breakpoint instrumentation: method stack check found too many incomplete stacks in ${methodStackScanElapsed(methodStackScanResult.elapsedMillis)}",
        )
        BreakpointMethodStackCheckResult(
          BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
          BreakpointInstrumentationStackCheckNotCompletedReason.TOO_MANY_INCOMPLETE_STACKS,
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          helperScanDurationMs = methodStackScanResult.elapsedMillis,
        )
      }
      MethodInvokeUtils.MethodStackScanStatus.TIMED_OUT -> {
        fileLogger().warn(
          "Skip HotSwap $className to install breakpoint instrumentation: method stack check timed out after ${methodStackScanElapsed(methodStackScanResult.elapsedMillis)}",
        )
        BreakpointMethodStackCheckResult(
          BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
          BreakpointInstrumentationStackCheckNotCompletedReason.HELPER_TIMED_OUT,
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          helperScanDurationMs = methodStackScanResult.elapsedMillis,
        )
      }
    }
  }
  catch (e: Throwable) {
    // Control-flow exceptions such as cancellation propagate; any other failure becomes JDI_ERROR
    // with no durations attached.
    e.rethrowControlFlowException()
    fileLogger().debug("Cannot check whether breakpoint method is currently active in the target VM stack", e)
    BreakpointMethodStackCheckResult(
      BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
      BreakpointInstrumentationStackCheckNotCompletedReason.JDI_ERROR,
    )
  }
}

/**
 * Walks each thread the helper listed as incomplete until one contains a target, the shared
 * deadline passes, or JDI fails. Every result carries the total recheck duration and the number of
 * listed threads.
 */
private fun hasTargetMethodInIncompleteStacks(
  debugProcess: DebugProcessImpl,
  methodStackScanResult: MethodInvokeUtils.MethodStackScanResult,
  targetMethods: Set<Method>,
  className: String,
  currentThreadJdiScanDurationMs: Long?,
): BreakpointMethodStackCheckResult {
  // The start time is taken outside the try so the error result can report the recheck duration
  // too.
  val startedAt = System.nanoTime()
  return try {
    // One deadline is shared by all threads, bounding the whole recheck rather than each thread
    // separately.
    val jdiCheckDeadline = MethodStackJdiCheckDeadline()
    for (thread in methodStackScanResult.threadsToCheck) {
      // Checked before starting each thread, so a deadline that ran out during the previous walk
      // stops the loop early.
      if (jdiCheckDeadline.isExceeded()) {
        fileLogger().warn(
          "Skip HotSwap $className to install breakpoint instrumentation: JDI recheck of ${methodStackScanResult.threadsToCheck.size} incomplete stack(s) timed out after ${methodStackScanElapsed(jdiCheckDeadline.elapsedMillis())}",
        )
        return BreakpointMethodStackCheckResult(
          BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
          BreakpointInstrumentationStackCheckNotCompletedReason.INCOMPLETE_STACKS_JDI_TIMEOUT,
          currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
          helperScanDurationMs = methodStackScanResult.elapsedMillis,
          incompleteStacksJdiRecheckDurationMs = elapsedMs(startedAt),
          jdiStacksToRecheck = methodStackScanResult.threadsToCheck.size,
        )
      }
      // Threads with no proxy are skipped, yet jdiStacksToRecheck still reports the full list
      // size.
      val threadProxy = debugProcess.virtualMachineProxy.getThreadReferenceProxy(thread) ?: continue
      val jdiCheckResult = hasTargetMethodInThreadStack(threadProxy, targetMethods, jdiCheckDeadline)
      debugProcess.getUserData(METHOD_STACK_INCOMPLETE_STACKS_JDI_RECHECK_CALLBACK_FOR_TEST_KEY)?.invoke(thread.name())
      when (jdiCheckResult) {
        MethodStackJdiCheckResult.FOUND ->
          return BreakpointMethodStackCheckResult.present.copy(
            currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
            helperScanDurationMs = methodStackScanResult.elapsedMillis,
            incompleteStacksJdiRecheckDurationMs = elapsedMs(startedAt),
            jdiStacksToRecheck = methodStackScanResult.threadsToCheck.size,
          )
        MethodStackJdiCheckResult.NOT_FOUND -> Unit
        MethodStackJdiCheckResult.TIMED_OUT -> {
          fileLogger().warn(
            "Skip HotSwap $className to install breakpoint instrumentation: JDI recheck of ${methodStackScanResult.threadsToCheck.size} incomplete stack(s) timed out after ${methodStackScanElapsed(jdiCheckDeadline.elapsedMillis())}",
          )
          return BreakpointMethodStackCheckResult(
            BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
            BreakpointInstrumentationStackCheckNotCompletedReason.INCOMPLETE_STACKS_JDI_TIMEOUT,
            currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
            helperScanDurationMs = methodStackScanResult.elapsedMillis,
            incompleteStacksJdiRecheckDurationMs = elapsedMs(startedAt),
            jdiStacksToRecheck = methodStackScanResult.threadsToCheck.size,
          )
        }
      }
    }
    // Reached only when every listed thread was walked, or skipped, without a match.
    BreakpointMethodStackCheckResult.notPresent.copy(
      currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
      helperScanDurationMs = methodStackScanResult.elapsedMillis,
      incompleteStacksJdiRecheckDurationMs = elapsedMs(startedAt),
      jdiStacksToRecheck = methodStackScanResult.threadsToCheck.size,
    )
  }
  catch (e: Throwable) {
    // Unlike the entry point's catch, this one logs at warn level with the thread count and the
    // helper duration.
    e.rethrowControlFlowException()
    fileLogger().warn(
      "Skip HotSwap $className to install breakpoint instrumentation: cannot recheck ${methodStackScanResult.threadsToCheck.size} incomplete stack(s) by JDI after helper finished in ${methodStackScanElapsed(methodStackScanResult.elapsedMillis)}",
      e,
    )
    BreakpointMethodStackCheckResult(
      BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED,
      BreakpointInstrumentationStackCheckNotCompletedReason.INCOMPLETE_STACKS_JDI_ERROR,
      currentThreadJdiScanDurationMs = currentThreadJdiScanDurationMs,
      helperScanDurationMs = methodStackScanResult.elapsedMillis,
      incompleteStacksJdiRecheckDurationMs = elapsedMs(startedAt),
      jdiStacksToRecheck = methodStackScanResult.threadsToCheck.size,
    )
  }
}

/**
 * Walks one thread's frames top-down in batches and checks each frame's method against the set.
 * The deadline is tested before the walk, before each batch, before each frame and once at the
 * end.
 */
private fun hasTargetMethodInThreadStack(
  threadProxy: ThreadReferenceProxyImpl,
  targetMethods: Set<Method>,
  deadline: MethodStackJdiCheckDeadline,
  framesToSkip: Int = 0,
): MethodStackJdiCheckResult {
  if (deadline.isExceeded()) return MethodStackJdiCheckResult.TIMED_OUT

  val threadReference = threadProxy.threadReference
  // A thread collected before or during the walk has no frames to match, so it counts as
  // NOT_FOUND.
  val frameCount = try {
    threadReference.frameCount()
  }
  catch (_: ObjectCollectedException) {
    return MethodStackJdiCheckResult.NOT_FOUND
  }

  // If framesToSkip is at least frameCount the loop never runs and only the final deadline test
  // decides the result.
  var startFrame = framesToSkip
  while (startFrame < frameCount) {
    if (deadline.isExceeded()) return MethodStackJdiCheckResult.TIMED_OUT

    // Caps the last batch at the remaining frames; skipping 2 of 1030 frames gives batches of 1024
    // and 4.
    val framesToFetch = minOf(methodStackJdiFrameBatchSize, frameCount - startFrame)
    val frames = try {
      threadReference.frames(startFrame, framesToFetch)
    }
    catch (_: ObjectCollectedException) {
      return MethodStackJdiCheckResult.NOT_FOUND
    }

    for (frame in frames) {
      if (deadline.isExceeded()) return MethodStackJdiCheckResult.TIMED_OUT
      // Matching uses the frame location's Method, so it relies on Set membership of JDI Method
      // objects.
      if (targetMethods.contains(frame.location().method())) return MethodStackJdiCheckResult.FOUND
    }
    startFrame += framesToFetch
  }

  // Even a full walk without a match reports TIMED_OUT if the deadline passed meanwhile, so a late
  // scan is never treated as a clean miss.
  return if (deadline.isExceeded()) MethodStackJdiCheckResult.TIMED_OUT else MethodStackJdiCheckResult.NOT_FOUND
}

/**
 * Formats milliseconds as a number followed by " ms" for the skip messages.
 */
private fun methodStackScanElapsed(elapsedMillis: Long): String {
  return "$elapsedMillis ms"
}
