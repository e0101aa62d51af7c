/*
 * Keeps instrumentation-based breakpoints and their pending hot swaps in step with breakpoint
 * edits in the project. An added breakpoint schedules a hot swap, and a removed Java breakpoint
 * cancels any pending one. A changed Java breakpoint first cancels the pending hot swap. It then
 * drops stale instrumentation in every debug session, disabling it on that session's manager
 * thread, and finally schedules a new hot swap with the same trigger.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.events.DebuggerCommandImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.cancelPendingInstrumentationHotSwap
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.getBreakpointChangedHotSwapTrigger
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.scheduleInstrumentationHotSwapIfPossible
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

class BreakpointsListenerForInstrumentation(val project: Project): XBreakpointListener<XBreakpoint<*>> {

    override fun breakpointAdded(breakpoint: XBreakpoint<*>) {
        scheduleInstrumentationHotSwapIfPossible(project, breakpoint, BreakpointInstrumentationHotSwapTrigger.BREAKPOINT_ADDED)
    }

    override fun breakpointRemoved(breakpoint: XBreakpoint<*>) {
        // Only Java breakpoints can have a pending instrumentation hot swap, so any other
        // breakpoint is ignored.
        val javaBreakpoint = BreakpointManager.getJavaBreakpoint(breakpoint) ?: return
        cancelPendingInstrumentationHotSwap(project, javaBreakpoint,
                                            BreakpointInstrumentationHotSwapDecisionCause.BREAKPOINT_REMOVED,
                                            trigger = null)
    }


    override fun breakpointChanged(breakpoint: XBreakpoint<*>) {
        val javaBreakpoint = BreakpointManager.getJavaBreakpoint(breakpoint) ?: return
        // If the cast fails this stays null, the keep check below is skipped, and instrumentation
        // is dropped in every session that has it.
        val xBreakpointBase = breakpoint as? XBreakpointBase<*, *, *>
        val debuggerManager = DebuggerManagerEx.getInstanceEx(project)
        // The trigger is computed once so the cancel here and the reschedule at the end report the
        // same cause.
        val hotSwapTrigger = getBreakpointChangedHotSwapTrigger(debuggerManager, javaBreakpoint)
        cancelPendingInstrumentationHotSwap(project, javaBreakpoint,
                                            BreakpointInstrumentationHotSwapDecisionCause.BREAKPOINT_CHANGED,
                                            hotSwapTrigger)
        for (session in debuggerManager.sessions) {
            val debugProcess = session.process
            val requestsManager = debugProcess.requestsManager
            val instrumentationInfo = requestsManager.getInstrumentationInfo(javaBreakpoint)
            // Sessions holding no instrumentation state of this implementation type for the
            // breakpoint have nothing to drop.
            val instrumentationState = instrumentationInfo as? InstrumentationBreakpointStateImpl ?: continue
            if (xBreakpointBase != null && shouldKeepInstrumentationAfterChange(xBreakpointBase, instrumentationState)) {
                continue
            }

            // The info is removed at once on the calling thread, while turning instrumentation
            // mode off is deferred to the session's debugger manager thread; with no manager
            // thread, nothing is scheduled.
            requestsManager.deleteInstrumentationInfoFor(javaBreakpoint)
            debugProcess.debuggerContext.managerThread?.schedule(object: DebuggerCommandImpl() {
                override fun action() {
                    instrumentationState.updateInstrumentationModeEnabled(requestsManager, false)
                }
            })
        }
        // Runs after the per-session cleanup, so the new hot swap starts from sessions whose stale
        // instrumentation is already gone.
        scheduleInstrumentationHotSwapIfPossible(project, breakpoint, hotSwapTrigger)
    }

    /**
     * Instrumentation survives a change only if the breakpoint still qualifies for it and its kind
     * and expressions match the installed state.
     */
    private fun shouldKeepInstrumentationAfterChange(xBreakpointBase: XBreakpointBase<*, *, *>,
                                                     instrumentationInfo: InstrumentationBreakpointStateImpl): Boolean {
        return shouldInstrumentBreakpoint(xBreakpointBase) &&
               hasSameInstrumentationKindAndExpressions(xBreakpointBase, instrumentationInfo)
    }
}
