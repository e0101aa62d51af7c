/*
 * Decides whether a line breakpoint is drawn between lines instead of on one. The checks run in
 * order and any failure gives false: it must be a line breakpoint, breakpoints must sit on line
 * numbers, the logpoint scope must not be Disabled, canBeLogpoint must accept it, and no logpoint
 * may already share its position.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.platform.debugger.impl.shared.XBreakpointInterLinePlacementDetector
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class XLogpointInterLinePlacementDetector : XBreakpointInterLinePlacementDetector() {
    override fun shouldBePlacedBetweenLines(breakpoint: XBreakpointProxy): Boolean {
        if (breakpoint !is XLineBreakpointProxy) return false
        if (!EditorUtil.isBreakPointsOnLineNumbers()) return false
        val scopeProvider = RegistryBasedLogpointScopeProvider.getInstance(breakpoint.project)
        // Reads the current snapshot of the state flow without suspending, so the answer reflects
        // the registry state at call time only.
        val state = scopeProvider.stateFlow.value
        if (state.availabilityState is RegistryBasedLogpointScopeProvider.AvailabilityState.Disabled) return false
        if (!canBeLogpoint(breakpoint)) return false
        return !XLogpointInterLineBreakpoints.hasLogpointAtSamePosition(breakpoint)
    }
}
