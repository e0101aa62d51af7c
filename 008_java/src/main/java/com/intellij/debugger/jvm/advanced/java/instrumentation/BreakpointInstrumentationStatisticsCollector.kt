/*
 * Reports breakpoint instrumentation statistics to the IDE's feature-usage event log through one
 * counter collector with two events in a single group. One event records how installing an
 * instrumented breakpoint ended. Callers give either a plain outcome or a detailed failure reason,
 * and the reason is turned into a coarser outcome category so both values travel together. The
 * other event records hot-swap decisions: required enum fields plus optional counts and timings
 * that are added only when supplied. All fields are private properties registered into the events,
 * and the public functions only pair caller values with those fields.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

import kotlin.jvm.JvmStatic

/**
 * Singleton collector. getGroup hands GROUP to the platform, so both events registered below are
 * found through it.
 */
object BreakpointInstrumentationStatisticsCollector : CounterUsagesCollector() {

    override fun getGroup() = GROUP

    @JvmStatic fun logInstrumentationOutcome(project: Project, kind: BreakpointInstrumentationKind, outcome: BreakpointInstrumentationOutcome, language: Language?) = instrumentationOutcomeEvent.log(
        project,
        installationKind with kind,
        installationOutcomeField with outcome,
        installationDetailedFailReasonField with BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL,
        languageField with language
    )

    /**
     * Uses the same event as logInstrumentationOutcome, but the caller supplies only the detailed
     * reason and the outcome category is derived from it.
     */
    @JvmStatic fun logDetailedInstrumentationFailed(
        project: Project,
        kind: BreakpointInstrumentationKind,
        reason: BreakpointInstrumentationFailDetails,
        language: Language?,
    ) {
        // This is a when expression over an enum with no else branch, so every
        // BreakpointInstrumentationFailDetails constant must be listed. A newly added constant
        // fails to compile until it is mapped here. For example, INCORRECT_USER_CODE yields
        // outcome ERROR_IN_CODE_FRAGMENT_COMPILATION, and the event then carries both values.
        val outcome = when (reason) {
            // A reason with no detail gives no hint of a category, so it falls back to the generic
            // OTHER_ERROR.
            BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL -> BreakpointInstrumentationOutcome.OTHER_ERROR
            BreakpointInstrumentationFailDetails.BREAKPOINT_CONTAINS_MODIFIERS,
            BreakpointInstrumentationFailDetails.BREAKPOINT_BEFORE_LAMBDA,
            BreakpointInstrumentationFailDetails.BREAKPOINT_AT_RETURN,
            BreakpointInstrumentationFailDetails.BREAKPOINT_AT_LAMBDA,
            BreakpointInstrumentationFailDetails.BREAKPOINT_INSIDE_KOTLIN_INLINE_FUNCTION,
            BreakpointInstrumentationFailDetails.BREAKPOINT_CHANGES_LOCAL_VARIABLES -> BreakpointInstrumentationOutcome.UNSUPPORTED_BREAKPOINT_CONFIGURATION
            BreakpointInstrumentationFailDetails.NO_FALLBACK,
            BreakpointInstrumentationFailDetails.NO_CONDITION_TEXT,
            BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION,
            BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT,
            BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS
            BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE,
            BreakpointInstrumentationFailDetails.KOTLIN_CODE_FRAGMENT_NOT_CREATED,
            BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE,
            BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION
            BreakpointInstrumentationFailDetails.AGENT_FAILED_TO_FINISH_INSTRUMENTATION,
            BreakpointInstrumentationFailDetails.INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID -> BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT
            BreakpointInstrumentationFailDetails.INCORRECT_INSTRUMENTATION_IN_RUNTIME,
            BreakpointInstrumentationFailDetails.CANNOT_INSTALL_USER_CODE_HIT_BREAKPOINT -> BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION
            BreakpointInstrumentationFailDetails.NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI,
            BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI,
            BreakpointInstrumentationFailDetails.RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI,
            BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL,
            BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME,
            BreakpointInstrumentationFailDetails.MAIN_FRAGMENT_CLASS_OBJECT_MISSING,
            BreakpointInstrumentationFailDetails.CLASS_BINARY_CODE_MISSING,
            BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING,
            BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE,
            BreakpointInstrumentationFailDetails.NON_REFERENCE_ARGUMENT,
            BreakpointInstrumentationFailDetails.MISSING_ARGUMENT_REFERENCE_NAME -> BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION
            BreakpointInstrumentationFailDetails.LOADING_NO_COMPILED_DATA,
            BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS,
            BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD -> BreakpointInstrumentationOutcome.LOADING_ERROR
        }
        // Logs the original reason alongside the derived outcome, so a report can be grouped at
        // either level.
        instrumentationOutcomeEvent.log(
            project,
            installationKind with kind,
            installationOutcomeField with outcome,
            installationDetailedFailReasonField with reason,
            languageField with language
        )
    }

    fun logHotSwapDecision(
        project: Project,
        kind: BreakpointInstrumentationKind?,
        language: Language?,
        affectedBreakpoints: Int,
        trigger: BreakpointInstrumentationHotSwapTrigger,
        decision: BreakpointInstrumentationHotSwapDecision,
        reason: BreakpointInstrumentationHotSwapDecisionCause = BreakpointInstrumentationHotSwapDecisionCause.NO_SPECIAL_HOTSWAP_DECISION_CAUSE,
        stackState: BreakpointInstrumentationStackState = BreakpointInstrumentationStackState.STACK_NOT_CHECKED,
        stackCheckNotCompletedReason: BreakpointInstrumentationStackCheckNotCompletedReason = BreakpointInstrumentationStackCheckNotCompletedReason.NO_STACK_CHECK_INCOMPLETE_REASON,
        installedPendingRequestors: Int? = null,
        currentThreadJdiScanDurationMs: Long? = null,
        helperScanDurationMs: Long? = null,
        incompleteStacksJdiRecheckDurationMs: Long? = null,
        jdiStacksToRecheck: Int? = null,
        suspendAllEvaluationDurationMs: Long? = null,
        retryIndex: Int? = null,
    ) = hotSwapDecisionEvent.log(
        project,
        buildList<EventPair<*>> {
            // nullableInstallationKind and installationKind share the name instrumentation_kind,
            // but each event registers only one of them. This event must use the nullable one
            // because kind is nullable.
            add(nullableInstallationKind with kind)
            add(languageField with language)
            add(affectedBreakpointsField with affectedBreakpoints)
            add(hotSwapTriggerField with trigger)
            add(hotSwapDecisionField with decision)
            add(hotSwapReasonField with reason)
            add(stackStateField with stackState)
            add(stackCheckNotCompletedReasonField with stackCheckNotCompletedReason)
            // Optional measurements are reported only when present
            installedPendingRequestors?.let { add(installedPendingRequestorsField with it) }
            // For example, when helperScanDurationMs is null, helper_scan_duration_ms is left out
            // of the event rather than logged with a placeholder value.
            currentThreadJdiScanDurationMs?.let { add(currentThreadJdiScanDurationField with it) }
            helperScanDurationMs?.let { add(helperScanDurationField with it) }
            incompleteStacksJdiRecheckDurationMs?.let { add(incompleteStacksJdiRecheckDurationField with it) }
            jdiStacksToRecheck?.let { add(jdiStacksToRecheckField with it) }
            suspendAllEvaluationDurationMs?.let { add(suspendAllEvaluationDurationField with it) }
            retryIndex?.let { add(retryIndexField with it) }
        }
    )

    /**
     * Kotlin initializes object properties in textual order. GROUP must therefore stay above the
     * two events at the end, which call GROUP.registerVarargEvent while they are initialized.
     */
    private val GROUP = EventLogGroup("debugger.jvm.breakpoint.instrumentation", 8)

    private val installationKind = EventFields.Enum<BreakpointInstrumentationKind>("instrumentation_kind")

    /**
     * Same field name as installationKind, but it accepts null for hot-swap decisions whose kind
     * is not known.
     */
    private val nullableInstallationKind = EventFields.NullableEnum<BreakpointInstrumentationKind>("instrumentation_kind")

    private val installationOutcomeField = EventFields.Enum<BreakpointInstrumentationOutcome>("outcome")

    private val installationDetailedFailReasonField = EventFields.Enum<BreakpointInstrumentationFailDetails>("detailed_fail_reason")

    /**
     * One language field shared by both events. Callers may pass a null Language to either log
     * function.
     */
    private val languageField = EventFields.Language

    /**
     * Count of breakpoints the hot-swap decision applies to. It is always logged, unlike the
     * optional counts further down.
     */
    private val affectedBreakpointsField = EventFields.Int("affected_breakpoints")

    private val hotSwapTriggerField = EventFields.Enum<BreakpointInstrumentationHotSwapTrigger>("trigger")

    private val hotSwapDecisionField = EventFields.Enum<BreakpointInstrumentationHotSwapDecision>("decision")

    private val hotSwapReasonField = EventFields.Enum<BreakpointInstrumentationHotSwapDecisionCause>("reason")

    private val stackStateField = EventFields.Enum<BreakpointInstrumentationStackState>("stack_state")

    private val stackCheckNotCompletedReasonField = EventFields.Enum<BreakpointInstrumentationStackCheckNotCompletedReason>("stack_check_not_completed_reason")

    /**
     * The fields from here to retryIndexField are optional measurements. logHotSwapDecision adds
     * them only when the matching argument is non-null.
     */
    private val installedPendingRequestorsField = EventFields.Int("installed_pending_requestors")

    private val currentThreadJdiScanDurationField = EventFields.Long("current_thread_jdi_scan_duration_ms")

    private val helperScanDurationField = EventFields.Long("helper_scan_duration_ms")

    private val incompleteStacksJdiRecheckDurationField = EventFields.Long("incomplete_stacks_jdi_recheck_duration_ms")

    private val jdiStacksToRecheckField = EventFields.Int("jdi_stacks_to_recheck")

    private val suspendAllEvaluationDurationField = EventFields.Long("suspend_all_evaluation_duration_ms")

    private val retryIndexField = EventFields.Int("retry_index")

    /**
     * Declared after every field it lists. If it were moved above them, those properties would
     * still be uninitialized when it is registered. Both log functions always pass all four of
     * these fields.
     */
    private val instrumentationOutcomeEvent = GROUP.registerVarargEvent(
        "breakpoint.instrumentation.outcome",
        installationKind,
        installationOutcomeField,
        installationDetailedFailReasonField,
        languageField
    )

    /**
     * Lists every field logHotSwapDecision can add. A new optional measurement needs a field
     * declared above, an entry here and a matching add in the buildList.
     */
    private val hotSwapDecisionEvent = GROUP.registerVarargEvent(
        "breakpoint.instrumentation.hotswap.decision",
        nullableInstallationKind,
        languageField,
        affectedBreakpointsField,
        hotSwapTriggerField,
        hotSwapDecisionField,
        hotSwapReasonField,
        stackStateField,
        stackCheckNotCompletedReasonField,
        installedPendingRequestorsField,
        currentThreadJdiScanDurationField,
        helperScanDurationField,
        incompleteStacksJdiRecheckDurationField,
        jdiStacksToRecheckField,
        suspendAllEvaluationDurationField,
        retryIndexField,
    )
}
