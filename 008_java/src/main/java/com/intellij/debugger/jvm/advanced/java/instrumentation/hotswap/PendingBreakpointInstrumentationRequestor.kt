/*
 * Handles entry into a method whose breakpoints are waiting for instrumentation. It drops stale or
 * unresolvable pending breakpoints, groups the target methods of the rest by method key, and scans
 * thread stacks once per key. Each breakpoint is then marked for a class reload, marked for a
 * later retry, or dropped. When the entered method is the only key that was checked and reloaded,
 * its frame is popped after the reload, so the re-executed invoke runs the new method body.
 * processLocatableEvent returns false on every path; the work happens through its side effects.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.HotSwapManager
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapDecisionCause
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationHotSwapTrigger
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStackState
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.SyntheticBreakpoint
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.sun.jdi.Method
import com.sun.jdi.event.LocatableEvent

/**
 * JDI requestor for a pending instrumentation method: on method entry it clears the pending requests
 * and tries to hot-swap the class.
 */
internal class PendingBreakpointInstrumentationRequestor(
    private val session: DebuggerSession,
    private val className: String,
    private val methodKey: String
) : FilteredRequestor, SyntheticBreakpoint, InstrumentedTechnicalBreakpoint {

    /**
     * All threads stop on this event, so the stack scan and the class reload below run against
     * threads that are not moving.
     */
    override fun getSuspendPolicy(): String {
        return DebuggerSettings.SUSPEND_ALL
    }

    /**
     * The request fires in any thread, whatever thread filter the session has.
     */
    override fun shouldIgnoreThreadFiltering(): Boolean {
        return true
    }

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        // Without an event or a suspend context there is nothing to inspect, so nothing is
        // changed.
        if (event == null) return false
        val suspendContext = action.suspendContext ?: return false
        // The start time feeds the elapsed milliseconds reported with the install decision.
        val suspendAllEvaluationStartedAt = System.nanoTime()
        val debugProcess = suspendContext.debugProcess
        val instrumentationManager = debugProcess.instrumentationBreakpointManager
        val pendingBreakpointInstrumentationState = instrumentationManager.pendingBreakpointInstrumentationState
        val pendingBreakpoints = pendingBreakpointInstrumentationState.getPendingBreakpointsForMethod(className, methodKey)
        if (pendingBreakpoints.isEmpty()) {
            return false
        }
        // On a detached process every pending request for this method is dropped with the
        // DEBUG_PROCESS_DETACHED cause, and no scan is attempted.
        if (!debugProcess.isAttached) {
            pendingBreakpoints.forEach {
                deletePendingInstrumentationRequests(
                    debugProcess,
                    it,
                    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
                    BreakpointInstrumentationHotSwapDecisionCause.DEBUG_PROCESS_DETACHED
                )
            }
            return false
        }

        // pendingBreakpointsToCheck pairs each surviving breakpoint with its target keys.
        // targetMethodsByMethodKey merges methods by key in insertion order, so two breakpoints
        // that both target key K share one entry and one stack scan.
        val pendingBreakpointsToCheck = mutableListOf<PendingBreakpointTargetMethodKeys>()
        val targetMethodsByMethodKey = linkedMapOf<String, MutableSet<Method>>()
        pendingBreakpoints.forEach { pendingBreakpoint ->
            if (!isPendingInstrumentationRequestStillCorrect(debugProcess, pendingBreakpoint)) {
                deletePendingInstrumentationRequests(
                    debugProcess,
                    pendingBreakpoint,
                    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
                    BreakpointInstrumentationHotSwapDecisionCause.REQUEST_NO_LONGER_CORRECT
                )
                return@forEach
            }
            val targetMethods = findBreakpointTargetMethods(debugProcess, suspendContext, pendingBreakpoint, className)
            // A breakpoint whose target methods cannot be resolved is dropped instead of being
            // scanned.
            if (targetMethods == null) {
                deletePendingInstrumentationRequests(
                    debugProcess,
                    pendingBreakpoint,
                    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
                    BreakpointInstrumentationHotSwapDecisionCause.TARGET_METHODS_NOT_RESOLVED
                )
                return@forEach
            }
            val targetMethodKeys = linkedSetOf<String>()
            targetMethods.forEach { method ->
                val targetMethodKey = method.pendingInstrumentationMethodKey
                targetMethodKeys += targetMethodKey
                targetMethodsByMethodKey.getOrPut(targetMethodKey, ::linkedSetOf) += method
            }
            pendingBreakpointsToCheck += PendingBreakpointTargetMethodKeys(pendingBreakpoint, targetMethodKeys)
        }

        // The method whose entry raised this event is the current thread's top frame, so that one
        // frame is skipped when its key is checked.
        val stackCheckResultsByMethodKey = targetMethodsByMethodKey.mapValues { (targetMethodKey, methods) ->
            checkBreakpointTargetMethodsInStack(
                debugProcess,
                suspendContext,
                methods,
                className,
                currentThreadFramesToSkip = if (targetMethodKey == methodKey) 1 else 0
            )
        }
        val pendingBreakpointsToReload = mutableListOf<Breakpoint<*>>()
        val pendingMethodKeysToReload = linkedSetOf<String>()
        val retryDecisionMethodKeys = linkedSetOf<String>()
        var hasPendingRetry = false
        // Decision order per breakpoint: any key present in a stack means retry later; otherwise
        // any incomplete scan means drop; otherwise reload. For example, keys A (present) and B
        // (incomplete) lead to a retry, not a drop.
        pendingBreakpointsToCheck.forEach { (pendingBreakpoint, targetMethodKeys) ->
            var hasMethodPresentInStack = false
            var stackCheckWasNotCompleted = false
            targetMethodKeys.forEach { methodKey ->
                when (stackCheckResultsByMethodKey.getValue(methodKey).stackState) {
                    BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK -> {
                        hasMethodPresentInStack = true
                    }
                    BreakpointInstrumentationStackState.NO_METHOD_IN_STACK -> Unit
                    BreakpointInstrumentationStackState.METHOD_CHECK_WAS_NOT_COMPLETED ->
                        stackCheckWasNotCompleted = true
                    // A scan result of STACK_NOT_CHECKED is logged as unexpected and treated the
                    // same as an incomplete scan.
                    BreakpointInstrumentationStackState.STACK_NOT_CHECKED -> {
                        logUnexpectedStackNotCheckedAfterStackCheck()
                        stackCheckWasNotCompleted = true
                    }
                }
            }
            when {
                hasMethodPresentInStack -> {
                    hasPendingRetry = true
                    retryDecisionMethodKeys += targetMethodKeys
                }
                stackCheckWasNotCompleted -> {
                    deletePendingInstrumentationRequests(
                        debugProcess,
                        pendingBreakpoint,
                        BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
                        BreakpointInstrumentationHotSwapDecisionCause.STACK_SCAN_NOT_COMPLETED,
                        stackCheckResultForMethodKeys(targetMethodKeys, stackCheckResultsByMethodKey)
                    )
                }
                else -> {
                    pendingBreakpointsToReload += pendingBreakpoint
                    pendingMethodKeysToReload += targetMethodKeys
                }
            }
        }
        // A reload takes precedence over throttling. Breakpoints waiting for a retry are not
        // throttled in this event, but they stay pending for the class, so the reload path
        // refreshes them.
        if (pendingBreakpointsToReload.isNotEmpty()) {
            val stackCheckResult = stackCheckResultForMethodKeys(
                pendingMethodKeysToReload,
                stackCheckResultsByMethodKey
            )
            val shouldPopCurrentFrame = shouldPopCurrentFrameAfterPendingHotSwap(
                targetMethodsByMethodKey.keys,
                pendingMethodKeysToReload
            )
            // The frame to pop is resolved before the reload. If it cannot be found, the method
            // returns without reloading and all pending requests are left in place.
            val currentFrameProxyToPop = if (shouldPopCurrentFrame) {
                suspendContext.findCurrentFrameForPendingHotSwapPop() ?: return false
            } else {
                null
            }
            if (!reloadClassForPendingInstrumentation(suspendContext, pendingBreakpointsToReload)) {
                return false
            }
            // The pop runs only after a successful reload, so the re-executed call reaches the
            // redefined method.
            if (currentFrameProxyToPop != null) {
                popFrameAfterPendingHotSwap(currentFrameProxyToPop)
            }
            val project = suspendContext.debugProcess.project
            logPendingHotSwapInstallDecision(
                project,
                pendingBreakpointsToReload,
                stackCheckResult,
                elapsedMs(suspendAllEvaluationStartedAt)
            )
        } else if (hasPendingRetry) {
            // The throttle is recorded under this event's own method key, together with the scan
            // results of the keys that caused the retry.
            val stackCheckResult = stackCheckResultForMethodKeys(retryDecisionMethodKeys, stackCheckResultsByMethodKey)
            pendingBreakpointInstrumentationState.throttlePendingRequest(
                session,
                className,
                methodKey,
                stackCheckResult
            )
        }
        return false
    }

    /**
     * Pops only when exactly one key was scanned, that key is the entered method, and exactly that
     * key is reloaded. For example, checked {K} and reload {K} give true, while checked {K, L}
     * with reload {K} gives false.
     */
    private fun shouldPopCurrentFrameAfterPendingHotSwap(
        checkedMethodKeys: Set<String>,
        methodKeysToReload: Set<String>
    ): Boolean {
        val checkedMethodKey = checkedMethodKeys.singleOrNull() ?: return false
        return checkedMethodKey == methodKey && methodKeysToReload.singleOrNull() == methodKey
    }

    /**
     * Returns null, which cancels the reload in the caller, unless all of these hold: the VM can
     * pop frames, the top frame is not the bottom frame, the suspend manager has the thread
     * suspended, this context suspends it, and the top frame's method key equals methodKey.
     */
    private fun SuspendContextImpl.findCurrentFrameForPendingHotSwapPop(): StackFrameProxyImpl? {
        try {
            val currentFrameProxy = frameProxy ?: return null
            val threadProxy = currentFrameProxy.threadProxy()
            if (!currentFrameProxy.virtualMachine.canPopFrames()) {
                return null
            }
            if (currentFrameProxy.isBottom) {
                return null
            }

            if (!debugProcess.suspendManager.isSuspended(threadProxy)) {
                return null
            }
            if (!suspends(threadProxy)) {
                return null
            }
            return currentFrameProxy.takeIf { it.location().method().pendingInstrumentationMethodKey == methodKey }
        } catch (e: Throwable) {
            rethrowControlFlowException(e)
            thisLogger().warn("Cannot access pending HotSwap method frame for $className", e)
            return null
        }
    }

    /**
     * Pops the given frame together with any frames above it. A failure here is only logged,
     * because the class has already been reloaded.
     */
    private fun popFrameAfterPendingHotSwap(frameProxy: StackFrameProxyImpl) {
        try {
            frameProxy.threadProxy().popFrames(frameProxy)
        } catch (e: Throwable) {
            rethrowControlFlowException(e)
            thisLogger().warn("Cannot pop pending HotSwap method frame for $className", e)
        }
    }

    /**
     * Returns false and drops every given breakpoint with HOT_SWAP_CLASS_NOT_FOUND when the class
     * has no hot-swap entry. Otherwise it deletes their pending requests, reloads the class,
     * refreshes the class's other pending breakpoints and returns true.
     */
    private fun reloadClassForPendingInstrumentation(
        suspendContext: SuspendContextImpl,
        javaBreakpoints: List<Breakpoint<*>>
    ): Boolean {
        val debugProcess = suspendContext.debugProcess
        val hotSwapProgress = InstrumentationHotSwapProgress(debugProcess.project)
        val hotSwapClasses = HotSwapManager.findExistingClassesForHotSwap(session, listOf(className), hotSwapProgress)
        if (hotSwapClasses[className] == null) {
            javaBreakpoints.forEach {
                deletePendingInstrumentationRequests(
                    debugProcess,
                    it,
                    BreakpointInstrumentationHotSwapTrigger.PENDING_METHOD_ENTRY,
                    BreakpointInstrumentationHotSwapDecisionCause.HOT_SWAP_CLASS_NOT_FOUND
                )
            }
            return false
        }
        val reloadingBreakpoints = javaBreakpoints.toSet()
        // The other pending breakpoints of the same class are collected here, so they can be
        // refreshed against the reloaded class with the SAME_CLASS_HOT_SWAP cause.
        val breakpointsToUpdate = debugProcess.instrumentationBreakpointManager
            .pendingBreakpointInstrumentationState
            .getPendingBreakpointsForClass(className)
            .filterNot { it in reloadingBreakpoints }
        javaBreakpoints.forEach { deletePendingInstrumentationRequests(debugProcess, it) }
        reloadClassForInstrumentation(session, className, hotSwapClasses)
        refreshPendingInstrumentationBreakpoints(
            session,
            suspendContext,
            className,
            breakpointsToUpdate,
            BreakpointInstrumentationHotSwapDecisionCause.SAME_CLASS_HOT_SWAP
        )
        return true
    }
}
