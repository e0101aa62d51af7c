package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.SuspendContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint

/**
 * Providers decline a breakpoint by returning null.
 */
interface JvmBreakpointInstrumentationProvider {
    
    fun getInstrumentationClassName(
        project: Project,
        xBreakpoint: XBreakpoint<*>
    ): InstrumentationClassNameOrFailResult?

    fun prepareForInstrumentation(
        project: Project,
        xBreakpoint: XBreakpoint<*>,
        restrictToClass: String,
        suspendContext: SuspendContext,
        instrumentationId: Int? = null
    ): PrepareInstrumentationResult?

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<JvmBreakpointInstrumentationProvider> =
            ExtensionPointName.create("com.intellij.debugger.jvmBreakpointInstrumentationProvider")

        // The first provider with a non-null answer wins, in extension order. A fail result is
        // also non-null, so it stops the search. Returns null when no provider applies.
        @JvmStatic
        fun getInstrumentationClassNameIfPossible(
            project: Project,
            xBreakpoint: XBreakpoint<*>
        ): InstrumentationClassNameOrFailResult? = EP_NAME.extensionList.firstNotNullOfOrNull {
            it.getInstrumentationClassName(project, xBreakpoint)
        }

        // Uses the same first-non-null rule. instrumentationId is passed through unchanged.
        @JvmStatic
        fun prepareForInstrumentationIfPossible(
            project: Project,
            xBreakpoint: XBreakpoint<*>,
            restrictToClass: String,
            suspendContext: SuspendContext,
            instrumentationId: Int? = null
        ): PrepareInstrumentationResult? = EP_NAME.extensionList.firstNotNullOfOrNull {
            it.prepareForInstrumentation(project, xBreakpoint, restrictToClass, suspendContext, instrumentationId)
        }
    }
}
