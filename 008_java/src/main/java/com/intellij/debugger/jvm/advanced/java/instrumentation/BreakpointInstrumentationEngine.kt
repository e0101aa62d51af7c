/*
 * Connects the IDE debugger to an agent in the target JVM that instruments conditional and logging
 * breakpoints. addInstrumentationEngineBreakpoints waits for the agent's transformer class, checks
 * the agent version, then puts breakpoints at the entry of five agent callback methods and keeps
 * an agent mute flag in step with the session. prepareInstrumentationForClass gathers the enabled
 * breakpoints whose preparation succeeds, and asStringTable plus mirrorStringTable turn their
 * parameters into a String[][] inside the target. installInstrumentationBreakpointRequest then
 * hooks the generated hit method, and failures there fall back to a classic request through
 * switchToNonInstrumental and restoreClassicBreakpointRequest. Per-process state lives in an
 * InstrumentationBreakpointManager kept as user data on the DebugProcessImpl.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.JavaDebuggerBundle
import com.intellij.debugger.engine.ClientEvaluationExceptionType
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.INSTRUMENTATION_CONDITION_HIT_CALLBACK
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpointHit
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.extractTypeFromClientException
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.IntegerValue
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.Value
import com.sun.jdi.event.LocatableEvent
import org.jetbrains.annotations.TestOnly

/**
 * Computed by a getter on each access and keyed to InstrumentationBpFakePositionManagerFactory, so
 * messages logged here appear under that class's logger category.
 */
private val LOG: Logger
  get() = logger<InstrumentationBpFakePositionManagerFactory>()
private val reportInstrumentationFailedMethodName = "reportInstrumentationFailed"
private const val instrumentedBreakpointTransformerClass = "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer"
private const val debuggerAgentClass = "com.intellij.rt.debugger.agent.DebuggerAgent"
private const val breakpointInstrumentationCurrentVersionFieldName = "BREAKPOINT_INSTRUMENTATION_CURRENT_VERSION"
private const val breakpointInstrumentationMinVersionFieldName = "BREAKPOINT_INSTRUMENTATION_MIN_VERSION"
/**
 * Version handshake with the agent: the IDE speaks requiredBreakpointInstrumentationVersion, which
 * must not be below the agent's declared minimum, and minBreakpointInstrumentationVersion is the
 * lowest agent current version accepted. With both at 8, an agent reporting current 9 and minimum
 * 8 is still used, with a warning.
 */
private const val requiredBreakpointInstrumentationVersion = 8
private const val minBreakpointInstrumentationVersion = 8
/**
 * Each DebugProcessImpl stores its own InstrumentationBreakpointManager under this key, created
 * lazily by the instrumentationBreakpointManager extension property.
 */
private val INSTRUMENTATION_BREAKPOINT_MANAGER: Key<InstrumentationBreakpointManager> =
  Key<InstrumentationBreakpointManager>("instrumentation_manager")

/**
 * Tells whether an instrumented state still matches the breakpoint's present settings: the same
 * kind, and the same expression list in the same order as getBreakpointInstrumentationExpressions
 * builds it. If the kind or the expressions can't be derived, the result is false.
 */
internal fun hasSameInstrumentationKindAndExpressions(
  xBreakpointBase: XBreakpointBase<*, *, *>,
  instrumentationInfo: InstrumentationBreakpointStateImpl,
): Boolean {
  val (kind, _) = getBreakpointInstrumentationKindAndLanguage(xBreakpointBase) ?: return false
  if (kind != instrumentationInfo.diagnostic.instrumentationKind) {
    return false
  }
  val currentExpressions = getBreakpointInstrumentationExpressions(xBreakpointBase, kind) ?: return false
  if (currentExpressions != instrumentationInfo.breakpointExpressions) {
    return false
  }
  return true
}

/**
 * Builds the expression list that identifies an instrumentation: one condition, one log
 * expression, or the condition followed by the log expression. For the single kinds a missing
 * expression gives an empty list rather than null. CONDITIONAL_LOGGING returns null if either part
 * is missing, which the caller treats as a mismatch.
 */
private fun getBreakpointInstrumentationExpressions(
  xBreakpointBase: XBreakpointBase<*, *, *>,
  instrumentationKind: BreakpointInstrumentationKind,
): List<TextWithImports>? {
  return when (instrumentationKind) {
    BreakpointInstrumentationKind.CONDITIONAL -> {
      listOfNotNull(TextWithImportsImpl.fromXExpression(xBreakpointBase.conditionExpression))
    }
    BreakpointInstrumentationKind.LOGGING -> {
      listOfNotNull(TextWithImportsImpl.fromXExpression(xBreakpointBase.logExpressionObject))
    }
    BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> {
      val conditionText = TextWithImportsImpl.fromXExpression(xBreakpointBase.conditionExpression) ?: return null
      val logText = TextWithImportsImpl.fromXExpression(xBreakpointBase.logExpressionObject) ?: return null
      listOf(conditionText, logText)
    }
  }
}

/**
 * The checks are ordered: an agent that demands a newer IDE wins over every other outcome, then an
 * agent below the floor, then any remaining difference. With required and min both 8: current 9
 * and min 9 gives AGENT_TOO_FRESH; current 7 and min 5 gives AGENT_TOO_OLD; current 9 and min 8
 * gives VERSION_MISMATCH; current 8 and min 8 gives EXACT_MATCH.
 */
private fun getBreakpointInstrumentationAgentCompatibility(
  agentCurrentVersion: Int,
  agentMinVersion: Int,
): BreakpointInstrumentationAgentCompatibility {
  if (agentMinVersion > requiredBreakpointInstrumentationVersion) {
    return BreakpointInstrumentationAgentCompatibility.AGENT_TOO_FRESH
  }
  if (agentCurrentVersion < minBreakpointInstrumentationVersion) {
    return BreakpointInstrumentationAgentCompatibility.AGENT_TOO_OLD
  }
  if (agentCurrentVersion != requiredBreakpointInstrumentationVersion) {
    return BreakpointInstrumentationAgentCompatibility.VERSION_MISMATCH
  }
  return BreakpointInstrumentationAgentCompatibility.EXACT_MATCH
}

/**
 * Installs the engine breakpoints right away if the agent's transformer class is already loaded in
 * the target. Otherwise it defers the install until that class is prepared.
 */
internal fun addInstrumentationEngineBreakpoints(debugProcessImpl: DebugProcessImpl) {
  val instrumentationClass = debugProcessImpl.findClass(null, instrumentedBreakpointTransformerClass, null)
  if (instrumentationClass is ClassType) {
    installInstrumentationEngineBreakpoints(debugProcessImpl, instrumentationClass)
  }
  else {
    // firstly, create class prepare request
    val request = debugProcessImpl.requestsManager.createClassPrepareRequest(object : ClassPrepareRequestor {
      override fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType) {
        if (referenceType.name() == instrumentedBreakpointTransformerClass && referenceType is ClassType) {
          installInstrumentationEngineBreakpoints(debugProcessImpl, referenceType)
        }
      }

    }, instrumentedBreakpointTransformerClass)

    request?.enable()
  }
}

/**
 * Does nothing unless the agent version check passes. Every callback method is resolved before any
 * request is created, so a missing method logs an error and returns with no request made.
 */
private fun installInstrumentationEngineBreakpoints(debugProcess: DebugProcessImpl, instrumentationClass: ClassType) {
  if (!isBreakpointInstrumentationAgentCompatible(debugProcess)) return

  val requestsManager = debugProcess.requestsManager

  // Pairs each requestor with an agent method by name and JVM descriptor. For example, the first
  // method takes a String and returns String[][], and the last two each take a String and an int.
  val data = listOf(
    InstrumentationEngineBpData(PrepareInstrumentationRequester,
                                "requestInstrumentedInfo",
                                "(Ljava/lang/String;)[[Ljava/lang/String;"),
    InstrumentationEngineBpData(InstallInstrumentationRequester,
                                "successfullyInstrumented",
                                "(Ljava/lang/ClassLoader;[I)V"),
    InstrumentationEngineBpData(InternalErrorDuringInstrumentationRequestor,
                                reportInstrumentationFailedMethodName,
                                "(Ljava/lang/String;[I[B)V"),
    InstrumentationEngineBpData(DiscoveredIncorrectInstrumentationInRuntimeRequestor,
                                "reportIncorrectInstrumentation",
                                "(Ljava/lang/String;I)V"),
    InstrumentationEngineBpData(DiagnosticRequestor,
                                "impossibleToInstrument",
                                "(Ljava/lang/String;I)V"),
  )

  for (instrumentationEngineBpData in data) {
    val method = DebuggerUtils.findMethod(instrumentationClass, instrumentationEngineBpData.methodName, instrumentationEngineBpData.descriptor)
    if (method == null) {
      LOG.error("Cannot find method ${instrumentationEngineBpData.methodName} in ${instrumentationClass.name()}")
      return
    }
    // Kept on the data object so the second loop can reuse it; the !! there relies on this loop
    // having filled every entry.
    instrumentationEngineBpData.method = method
  }
  // The helper functions and the mute field are looked up after the callbacks. Unlike a missing
  // callback, a missing one here returns without logging, and still before any request exists.
  val enterBreakpointCheckFn = DebuggerUtils.findMethod(instrumentationClass, "enterBreakpointCheck", "()Z")
  if (enterBreakpointCheckFn == null) {
    return
  }
  val checkIsDoneFn = DebuggerUtils.findMethod(instrumentationClass, "checkIsDone", "()V")
  if (checkIsDoneFn == null) {
    return
  }

  val isUnmutedStateField = DebuggerUtils.findField(instrumentationClass, "isUnmutedState")
  if (isUnmutedStateField == null) {
    return
  }

  for (instrumentationEngineBpData in data) {
    // Code index 0 is the method's first executable location, so each request fires on entry,
    // before the method body runs.
    val location = instrumentationEngineBpData.method!!.locationOfCodeIndex(0)
    val request = requestsManager.createBreakpointRequest(instrumentationEngineBpData.filteredRequestor, location)
    requestsManager.enableRequest(request)
  }
  // Hands both check functions to the debug process, which decides how and when they are called.
  debugProcess.setIsUnderBreakpointCheckFn(enterBreakpointCheckFn, checkIsDoneFn)

  // Pushes the current mute state once now; the listener below repeats this on every later mute
  // change in the session.
  setIsMutedState(instrumentationClass, isUnmutedStateField, debugProcess.areBreakpointsMuted())

  // The !! assumes an XDebugProcess is attached by the time the transformer class is handled.
  debugProcess.xdebugProcess!!.session.addSessionListener(object : XDebugSessionListener {
    override fun breakpointsMuted(muted: Boolean) {
      setIsMutedState(instrumentationClass, isUnmutedStateField, muted)
    }
  })
}

/**
 * Reads the agent's two static version fields and turns the comparison into a yes or no. A missing
 * agent class or field is logged as an error and rejected. Only EXACT_MATCH and VERSION_MISMATCH
 * allow installation, the latter with a warning.
 */
private fun isBreakpointInstrumentationAgentCompatible(debugProcess: DebugProcessImpl): Boolean {
  val debuggerAgent = debugProcess.findClass(null, debuggerAgentClass, null) as? ClassType
                      ?: return errorAndSkip("Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass is not available")
  val agentCurrentVersion = debuggerAgent.readStaticIntField(breakpointInstrumentationCurrentVersionFieldName)
                            ?: return errorAndSkip("Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass does not expose $breakpointInstrumentationCurrentVersionFieldName")
  val agentMinVersion = debuggerAgent.readStaticIntField(breakpointInstrumentationMinVersionFieldName)
                        ?: return errorAndSkip("Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass does not expose $breakpointInstrumentationMinVersionFieldName")

  return when (getBreakpointInstrumentationAgentCompatibility(agentCurrentVersion, agentMinVersion)) {
    BreakpointInstrumentationAgentCompatibility.EXACT_MATCH -> {
      true
    }
    BreakpointInstrumentationAgentCompatibility.VERSION_MISMATCH -> {
      LOG.warn("Breakpoint instrumentation agent version mismatch: IDE requires version $requiredBreakpointInstrumentationVersion, " +
               "agent current version is $agentCurrentVersion, agent minimum supported IDE version is $agentMinVersion")
      true
    }
    BreakpointInstrumentationAgentCompatibility.AGENT_TOO_OLD -> {
      errorAndSkip("Breakpoint instrumentation agent is too old: agent current version is $agentCurrentVersion, " +
                   "IDE supports agent versions starting from $requiredBreakpointInstrumentationVersion")
    }
    BreakpointInstrumentationAgentCompatibility.AGENT_TOO_FRESH -> {
      errorAndSkip("Breakpoint instrumentation agent is too fresh: agent minimum supported IDE version is $agentMinVersion, " +
                   "IDE requires version $requiredBreakpointInstrumentationVersion")
    }
  }
}

/**
 * Returns null when the field is absent or its value is not an int mirror; the caller turns that
 * into an error.
 */
private fun ClassType.readStaticIntField(fieldName: String): Int? {
  val field = DebuggerUtils.findField(this, fieldName) ?: return null
  val value = getValue(field)
  return (value as? IntegerValue)?.value()
}

/**
 * Walks all project breakpoints and keeps those that are enabled, are an XBreakpointBase, pass
 * shouldInstrumentBreakpoint, map to a Java breakpoint and yield a preparation result. The
 * preparation step is a parameter so tests can replace it; the default skips breakpoints that
 * already have a pending request.
 */
internal fun prepareInstrumentationForClass(
  project: Project,
  className: String,
  suspendContext: SuspendContextImpl,
  prepareInstrumentationResultFn: (XBreakpointBase<*, *, *>, Breakpoint<*>) -> PrepareInstrumentationResult? = { xBreakpoint, jvmBreakpoint ->
    defaultPrepareForInstrumentationIfPossible(suspendContext, jvmBreakpoint, project, xBreakpoint, className)
  }
): List<PrepareInstrumentationResult> {
  val xBreakpointManager = XDebuggerManager.getInstance(project).breakpointManager
  val parametersForInstrumentation = mutableListOf<PrepareInstrumentationResult>()
  for (xBreakpoint in xBreakpointManager.allBreakpoints) {
    if (!xBreakpoint.isEnabled ||
        xBreakpoint !is XBreakpointBase<*, *, *> ||
        !shouldInstrumentBreakpoint(xBreakpoint)) continue
    val jvmBreakpoint = BreakpointManager.getJavaBreakpoint(xBreakpoint) ?: continue
    val prepareInstrumentationResult = prepareInstrumentationResultFn(xBreakpoint, jvmBreakpoint) ?: continue
    val compilationData = prepareInstrumentationResult.compilationData
    // Logging kinds are registered with LoggingBreakpointCapture under their instrumentation id
    // before they are returned.
    if (compilationData.instrumentationKind.isLoggingKind()) {
      LoggingBreakpointCapture.getInstance(project).addInstrumentedBreakpoint(jvmBreakpoint, suspendContext.debugProcess.session, compilationData.instrumentationId)
    }
    // Links the compiled data back to the Java breakpoint; the test helper below finds breakpoints
    // through this reference.
    compilationData.originalRequestor = jvmBreakpoint
    parametersForInstrumentation.add(prepareInstrumentationResult)
  }
  return parametersForInstrumentation
}

/**
 * Runs the default preparation and checks, by identity, whether the given breakpoint made it into
 * the result.
 */
@TestOnly
fun prepareInstrumentationForClassIncludesBreakpointForTest(project: Project, className: String, suspendContext: SuspendContextImpl, breakpoint: Breakpoint<*>): Boolean {
  val instrumentations = prepareInstrumentationForClass(project, className, suspendContext)
  return instrumentations.any { it.compilationData.originalRequestor === breakpoint }
}

/**
 * Returning null drops the breakpoint from this round, so a breakpoint with an outstanding request
 * is not prepared a second time. Otherwise it prepares with a null instrumentationId.
 */
private fun defaultPrepareForInstrumentationIfPossible(suspendContext: SuspendContextImpl, jvmBreakpoint: Breakpoint<*>, project: Project, xBreakpoint: XBreakpointBase<*, *, *>, className: String): PrepareInstrumentationResult? {
  // an instrumentation request for this breakpoint is still pending
  if (suspendContext.debugProcess.instrumentationBreakpointManager.pendingBreakpointInstrumentationState.hasPendingRequests(jvmBreakpoint)) {
    return null
  }
  return prepareForInstrumentationIfPossibleInternal(project, xBreakpoint, className, suspendContext, null)
}

/**
 * Runs the provider inside a blocking read action and returns its result unchanged; a null result
 * means the breakpoint is not instrumented.
 */
fun prepareForInstrumentationIfPossibleInternal(project: Project, xBreakpoint: XBreakpointBase<*, *, *>, className: String, suspendContext: SuspendContextImpl, instrumentationId: Int?): PrepareInstrumentationResult? {
  return runReadActionBlocking {
    JvmBreakpointInstrumentationProvider.prepareForInstrumentationIfPossible(project, xBreakpoint, className, suspendContext, instrumentationId)
  }
}

/**
 * Mirrors a string table comprising an array of arrays of strings to the debugee program.
 */
fun mirrorStringTable(debugProcess: DebugProcessImpl, evaluationContext: EvaluationContextImpl, table: List<List<String>>): ArrayReference? {
  // Both array types must already be loadable through the evaluation context's class loader; if
  // either lookup fails, the whole table is dropped and null is returned. Each row becomes a
  // String[], and the rows form one String[][]. For example, [[a, b], [c]] yields an outer array
  // of two with inner lengths 2 and 1.
  val stringArrayType = debugProcess.findClass(evaluationContext, "java.lang.String[]", evaluationContext.classLoader) as? ArrayType
    ?: return null
  val stringArrayArrayType = debugProcess.findClass(evaluationContext, "java.lang.String[][]", evaluationContext.classLoader) as? ArrayType
    ?: return null
  return DebuggerUtilsEx.mirrorOfArray(
    stringArrayArrayType,
    table.map { row -> DebuggerUtilsEx.mirrorOfArray(stringArrayType, row.map { DebuggerUtilsEx.mirrorOfString(it, evaluationContext) }, evaluationContext) },
    evaluationContext)
}

/**
 * Non-int elements are dropped rather than failing. A null or non-array argument gives null, not
 * an empty list.
 */
internal fun extractBreakpointIds(idsArgument: Value?): List<Int>? =
  (idsArgument as? ArrayReference)?.values?.mapNotNull { (it as? IntegerValue)?.intValue() }

/**
 * Created on first access for each debug process and reused afterwards.
 */
val DebugProcessImpl.instrumentationBreakpointManager: InstrumentationBreakpointManager
  get() = getOrCreateUserData(INSTRUMENTATION_BREAKPOINT_MANAGER) {
    InstrumentationBreakpointManager(this)
  }

fun installInstrumentationBreakpointRequest(
  debugProcess: DebugProcessImpl,
  method: Method,
  instrumentationBreakpointState: InstrumentationBreakpointStateImpl,
  originalRequestor: Requestor,
) {
  debugProcess.instrumentationBreakpointManager.addInstalledInstrumentationState(instrumentationBreakpointState)
  val language = instrumentationBreakpointState.diagnostic.language
  // Requestor for hits of the generated method, whose return value tells the caller whether the
  // event counts as handled. It returns false for disabled or muted breakpoints, a missing event
  // or context, a declined pause, and the normal path. It returns true only when the user-code hit
  // request could not be installed.
  val instrumentationBreakpointRequestor = object : FilteredRequestor, InstrumentedTechnicalBreakpointHit {
    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
      val originalBreakpoint = originalRequestor as LineBreakpoint<*>
      if (!originalBreakpoint.isEnabled ||
          debugProcess.areBreakpointsMuted()) {
        return false
      }
      if (event == null) {
        return false
      }
      val suspendContext = action.suspendContext ?: return false
      val project = suspendContext.debugProcess.project
      val internalHitLocation = event.location()
      // Argument 0 is inspected as a Throwable passed by the generated code. Logging kinds always
      // expect one, so its absence is reported below as incorrect instrumentation.
      val argumentValues = event.thread().frame(0).argumentValues
      val throwable = argumentValues[0]
      val isLoggingBreakpoint = instrumentationBreakpointState.diagnostic.instrumentationKind.isLoggingKind()

      if (throwable is ObjectReference) {
        val exceptionType = extractTypeFromClientException(throwable, false)
        val hitStatistic: BreakpointInstrumentationOutcome
        // A user exception comes from the user's own expression. Anything else is counted as a
        // miscompilation, and it is logged as an error outside unit tests.
        if (exceptionType == ClientEvaluationExceptionType.USER_EXCEPTION) {
          hitStatistic = BreakpointInstrumentationOutcome.RUNTIME_USER_EXCEPTION
        } else {
          if (!ApplicationManager.getApplication().isUnitTestMode) {
            val throwableName = throwable.referenceType().name()
            thisLogger().error("Unexpected exception in instrumentation call: $throwableName: ${DebuggerUtils.tryExtractExceptionMessage(throwable)}")
          }
          hitStatistic = BreakpointInstrumentationOutcome.RUNTIME_MISCOMPILATION_EXCEPTION
        }

        // Statistics record only the first outcome of this state, so repeated hits don't add more
        // entries.
        if (instrumentationBreakpointState.hitStatisticsResult == null) {
          instrumentationBreakpointState.hitStatisticsResult = hitStatistic
          BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind, hitStatistic, language)
        }

        // Only a user exception in a condition asks the user whether to pause, and declining
        // returns false. Every other exception, including a user exception from a logging kind,
        // moves the breakpoint to a classic request once, guarded by isInBackupMode.
        if (exceptionType == ClientEvaluationExceptionType.USER_EXCEPTION && !isLoggingBreakpoint) {
          val condition = JavaDebuggerBundle.message("evaluation.error.method.exception",
                                                     throwable.referenceType().name())

          val shouldPause = DebuggerUtilsImpl.askAboutPauseOnException(project, DebuggerUtilsImpl.getRequestorStringForUser(originalRequestor),
                                                         condition,
                                                         JavaDebuggerBundle.message("title.error.evaluating.breakpoint.condition"))
          if (!shouldPause) {
            return false
          }
        }
        else {
          if (!instrumentationBreakpointState.isInBackupMode) {
            switchToNonInstrumental(instrumentationBreakpointState, debugProcess, originalBreakpoint)
          }
        }
      }
      else {
        // With no Throwable, a logging kind is faulty and falls back, with the fail detail
        // attached only on the first hit. A condition-only kind records a successful hit.
        if (isLoggingBreakpoint) {
          val firstTimeHit = instrumentationBreakpointState.hitStatisticsResult == null
          if (firstTimeHit) {
            instrumentationBreakpointState.hitStatisticsResult = BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION
          }
          reportInstrumentationProblem(
            LOG,
            "Logging instrumentation hit without a Throwable argument at ${event.location()}",
            null,
            diagnostics = listOf(instrumentationBreakpointState.diagnostic),
            statisticsDetail = BreakpointInstrumentationFailDetails.INCORRECT_INSTRUMENTATION_IN_RUNTIME.takeIf { firstTimeHit }
          )
          if (!instrumentationBreakpointState.isInBackupMode) {
            switchToNonInstrumental(instrumentationBreakpointState, debugProcess, originalBreakpoint)
          }
        }
        else {
          if (instrumentationBreakpointState.hitStatisticsResult == null) {
            instrumentationBreakpointState.hitStatisticsResult = BreakpointInstrumentationOutcome.SUCCESS_HIT
            BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind, BreakpointInstrumentationOutcome.SUCCESS_HIT, language)
          }
        }
      }

      // An optional callback stored on the debug process is told about each hit that reaches this
      // point.
      @Suppress("UNCHECKED_CAST")
      val conditionHitCallback = suspendContext.debugProcess.getUserData(INSTRUMENTATION_CONDITION_HIT_CALLBACK) as ((SuspendContextImpl) -> Unit)?
      conditionHitCallback?.invoke(suspendContext)

      // The declaring type of the hit location is the generated class, which is passed on for the
      // follow-up request in user code. If that install fails, the breakpoint falls back to
      // classic mode and the event is reported as handled.
      val generatedType = internalHitLocation.method().declaringType()

      val installed = installUserCodeHitBreakpointRequest(debugProcess,
                                                          originalBreakpoint,
                                                          instrumentationBreakpointState,
                                                          event,
                                                          generatedType!!)
      if (!installed) {
        switchToNonInstrumental(instrumentationBreakpointState, debugProcess, originalBreakpoint)
        return true
      }

      return false
    }

    // SUSPEND_NONE keeps this technical hit from pausing the target by itself.
    override fun getSuspendPolicy(): String {
      return DebuggerSettings.SUSPEND_NONE
    }

    // Exposes the user's breakpoint, so hits on this technical request are tied back to it.
    override val originalRequestor: Requestor = originalRequestor
  }
  val requestsManager = debugProcess.requestsManager
  // isInstrumentationModeEnabled is forced to false first and then set on through
  // updateInstrumentationModeEnabled with true, so the change always goes through the requests
  // manager from a known starting value.
  instrumentationBreakpointState.hitMethod = method
  instrumentationBreakpointState.fragmentClassType = method.declaringType() as ClassType
  instrumentationBreakpointState.hitRequestor = instrumentationBreakpointRequestor
  instrumentationBreakpointState.isInstrumentationModeEnabled = false
  instrumentationBreakpointState.updateInstrumentationModeEnabled(requestsManager, true)
  val request = requestsManager.createBreakpointRequest(instrumentationBreakpointRequestor, method.locationOfCodeIndex(0))
  requestsManager.enableRequest(request)
  ((originalRequestor as? Breakpoint<*>)?.xBreakpoint as? XBreakpointBase<*, *, *>)?.emitBreakpointChanged()
  val project = debugProcess.project
  BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind, BreakpointInstrumentationOutcome.SUCCESSFULLY_INSTALLED, language)
}

/**
 * Marks the state as backup first, so later hits that check isInBackupMode skip a second switch.
 * The request swap runs with the whole VM suspended, and resume sits in finally so the target is
 * not left suspended if restoring throws.
 */
private fun switchToNonInstrumental(
  instrumentationBreakpointState: InstrumentationBreakpointStateImpl,
  debugProcess: DebugProcessImpl,
  originalRequestor: LineBreakpoint<*>,
) {
  instrumentationBreakpointState.isInBackupMode = true
  debugProcess.virtualMachineProxy.suspend()
  try {
    restoreClassicBreakpointRequest(debugProcess, originalRequestor, instrumentationBreakpointState)
  }
  finally {
    debugProcess.virtualMachineProxy.resume()
  }
}

/**
 * Turns off instrumentation mode when a state is given, then removes the instrumentation info and
 * the current request before the breakpoint creates its usual request. With a null state, only the
 * mode update is skipped.
 */
fun restoreClassicBreakpointRequest(debugProcess: DebugProcessImpl, breakpoint: Breakpoint<*>, instrumentationState: InstrumentationBreakpointStateImpl? = null) {
  val requestManager = debugProcess.requestsManager
  instrumentationState?.updateInstrumentationModeEnabled(requestManager, false)
  requestManager.deleteInstrumentationInfoFor(breakpoint)
  requestManager.deleteRequest(breakpoint)
  breakpoint.createRequest(debugProcess)
}

/**
 * Turns each result's parameters into one row, in list order; this is the row shape
 * mirrorStringTable takes.
 */
fun List<PrepareInstrumentationResult>.asStringTable(): List<List<String>> =
  map { it.instrumentationParameters.asStringList() }

/**
 * The agent field holds the opposite of muted, so muted true writes false into the target.
 */
private fun setIsMutedState(instrumentationClass: ClassType, isUnmutedStateField: Field, muted: Boolean) {
  instrumentationClass.setValue(isUnmutedStateField, instrumentationClass.virtualMachine().mirrorOf(!muted))
}

/**
 * Logs at error level and returns false, so callers can reject with a single return
 * errorAndSkip(...).
 */
private fun errorAndSkip(message: String): Boolean {
  LOG.error(message)
  return false
}
