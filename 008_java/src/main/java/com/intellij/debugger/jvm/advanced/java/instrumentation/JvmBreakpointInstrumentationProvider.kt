/*
 * Lets plugins supply breakpoint instrumentation through an extension point and decides whether a
 * breakpoint qualifies for it. The companion helpers ask each registered provider in order and use
 * the first non-null answer. shouldInstrumentBreakpoint checks the global switch, the log flags,
 * the property type and the kind from getBreakpointInstrumentationKindAndLanguage. It accepts only
 * properties equal to a fresh JavaLineBreakpointProperties, and can log and record why others are
 * refused.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.JvmDebuggerUtils
import com.intellij.debugger.engine.SuspendContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties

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

        // Yields null when no provider is registered or every provider returns null.
        @JvmStatic
        fun getInstrumentationClassNameIfPossible(
            project: Project,
            xBreakpoint: XBreakpoint<*>
        ): InstrumentationClassNameOrFailResult? = EP_NAME.extensionList.firstNotNullOfOrNull {
            it.getInstrumentationClassName(project, xBreakpoint)
        }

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

/**
 * Each result carries exactly one of a class name or fail details, the other being null.
 */
fun classNameResult(className: String) = InstrumentationClassNameOrFailResult(className, failDetails = null)
val BreakpointInstrumentationFailDetails.asFailResult
    get() = InstrumentationClassNameOrFailResult(className = null, failDetails = this)

fun BreakpointInstrumentationKind.isLoggingKind() =
    this == BreakpointInstrumentationKind.LOGGING || this == BreakpointInstrumentationKind.CONDITIONAL_LOGGING

internal fun shouldInstrumentBreakpoint(
    xBreakpoint: XBreakpointBase<*, *, *>,
    shouldReportOutcome: Boolean = false,
): Boolean {
    // A breakpoint that logs its message or stack is never instrumented, whatever its kind.
    if (!JvmDebuggerUtils.isBreakpointInstrumentationSwitchedOn() || xBreakpoint.isLogMessage || xBreakpoint.isLogStack) {
        return false
    }
    // Null properties skip this block and reach the final false.
    xBreakpoint.properties?.let { breakpointProperties ->
        if (breakpointProperties !is JavaLineBreakpointProperties) {
            return false
        }
        // Only conditional or logging breakpoints have a kind; anything else returns false.
        val (kind, language) = getBreakpointInstrumentationKindAndLanguage(xBreakpoint) ?: return false
        val expectedProperties = JavaLineBreakpointProperties()
        // Equality with default properties means the breakpoint carries no settings beyond the
        // defaults.
        if (expectedProperties == breakpointProperties) {
            return true
        }
        // report problem if asked
        if (shouldReportOutcome) {
            // After copying the inline position, the first branch only catches differences
            // elsewhere. For example, properties that differ only by encodedInlinePosition -1 give
            // BREAKPOINT_BEFORE_LAMBDA.
            expectedProperties.encodedInlinePosition = breakpointProperties.encodedInlinePosition
            val reason = when {
                expectedProperties != breakpointProperties -> BreakpointInstrumentationFailDetails.BREAKPOINT_CONTAINS_MODIFIERS
                breakpointProperties.encodedInlinePosition == -1 -> BreakpointInstrumentationFailDetails.BREAKPOINT_BEFORE_LAMBDA
                breakpointProperties.isConditionalReturn -> BreakpointInstrumentationFailDetails.BREAKPOINT_AT_RETURN
                else -> BreakpointInstrumentationFailDetails.BREAKPOINT_AT_LAMBDA
            }
            Logger.getInstance(JvmBreakpointInstrumentationProvider::class.java)
                .warn("Impossible to instrument $kind breakpoint $xBreakpoint because of $reason")
            // The failure goes to the log and to statistics only when shouldReportOutcome is set;
            // either way the result is false.
            BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(xBreakpoint.project, kind, reason, language)
        }
        return false
    }
    return false
}

internal fun getBreakpointInstrumentationKindAndLanguage(xBreakpoint: XBreakpointBase<*, *, *>): BreakpointInstrumentationKindAndLanguage? {
    // A log expression counts as logging only when the breakpoint never suspends
    // (SuspendPolicy.NONE).
    val isLoggingBp = xBreakpoint.logExpressionObject != null && xBreakpoint.suspendPolicy == SuspendPolicy.NONE
    val isConditionalBp = xBreakpoint.conditionExpression != null && xBreakpoint.isConditionEnabled
    if (isLoggingBp || isConditionalBp) {
        // When both apply, the language comes from the log expression. For example, an enabled
        // condition plus a log expression with policy NONE gives CONDITIONAL_LOGGING in the log
        // expression's language.
        val expression = if (isLoggingBp) xBreakpoint.logExpressionObject else xBreakpoint.conditionExpression
        val language = expression?.language
        val kind = when {
            isLoggingBp && isConditionalBp -> BreakpointInstrumentationKind.CONDITIONAL_LOGGING
            isConditionalBp -> BreakpointInstrumentationKind.CONDITIONAL
            else -> BreakpointInstrumentationKind.LOGGING
        }
        return BreakpointInstrumentationKindAndLanguage(kind, language)
    }
    // Null means the breakpoint is neither logging nor conditional, so it has no instrumentation
    // kind.
    return null
}
