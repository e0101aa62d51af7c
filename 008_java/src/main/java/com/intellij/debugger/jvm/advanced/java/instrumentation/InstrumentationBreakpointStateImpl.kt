/*
 * Holds the state of one installed breakpoint instrumentation: its id, diagnostics and breakpoint
 * expressions, the requestor it came from, and JDI handles for the loaded class and hit method.
 * Changing the instrumentation mode writes a negated flag into a static field of that class in the
 * target VM.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.InstrumentationBreakpointState
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.RequestManager
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.ClassType
import com.sun.jdi.Method

class InstrumentationBreakpointStateImpl(
    override val instrumentationId: Int,
    val diagnostic: DiagnosticInstrumentationData,
    val breakpointExpressions: List<TextWithImports>,
) : InstrumentationBreakpointState {
    lateinit var originalRequestor: Requestor

    var fragmentClassType: ClassType? = null

    var hitRequestor: FilteredRequestor? = null

    var hitMethod: Method? = null

    override var isInstrumentationModeEnabled = false

    var isInBackupMode = false

    internal var hitStatisticsResult: BreakpointInstrumentationOutcome? = null

    override fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean) {
        // Does nothing when the state is unchanged, so the VM is written only on a real change.
        if (newEnableState == isInstrumentationModeEnabled) {
            return
        }
        isInstrumentationModeEnabled = newEnableState

        val classType = fragmentClassType ?: throw IllegalStateException("Cannot update instrumentation mode when fragment class type is not set")

        val disableField = DebuggerUtils.findField(classType, isBreakpointDisabledFieldName)
        // The VM field holds the inverse: enabling writes false and disabling writes true.
        classType.setValue(disableField, classType.virtualMachine().mirrorOf(!newEnableState))
    }
}
