/*
 * Reads and writes per-class breakpoint instrumentation state held by an agent transformer class
 * inside the debuggee, and settles the IDE-side bookkeeping after a HotSwap. Every agent access
 * first finds the transformer class, then finds a method by name and JVM descriptor, then invokes
 * it through the debug process with a mirrored class name in slash form. Read results are copied
 * field by field into an AgentClassInstrumentationState. installHotSwapInstrumentation compares
 * the agent's reported installed ids with prepared results, reusing earlier IDE states where
 * allowed. restorePreviousInstrumentation rolls both the agent table and the IDE states back.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.mirrorStringTable
import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.ArrayReference
import com.sun.jdi.ByteValue
import com.sun.jdi.ClassType
import com.sun.jdi.IntegerValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import com.sun.jdi.Value

import java.lang.invoke.MethodHandles

/**
 * Looked up by name in the debuggee; if it cannot be found as a ClassType, every agent call
 * short-circuits, so the getter returns null and the setter returns false.
 */
private const val instrumentedBreakpointTransformerClass =
  "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer"

private const val getInstrumentationStateMethodName = "getInstrumentationState"

/**
 * JVM descriptor: takes the class name String and returns the nested ClassInstrumentationState
 * object whose fields readAgentInstrumentationState reads by name.
 */
private const val getInstrumentationStateDescriptor =
  "(Ljava/lang/String;)Lcom/intellij/rt/debugger/agent/InstrumentationBreakpointTransformer\$ClassInstrumentationState;"

private const val addBreakpointClassMethodName = "addBreakpointClass"

private const val addBreakpointClassDescriptor = "(Ljava/lang/String;)V"

private const val setInstrumentationStateMethodName = "setInstrumentationState"

/**
 * Takes the class name and a two-dimensional String array, the shape produced by
 * mirrorStringTable.
 */
private const val setInstrumentationStateDescriptor =
  "(Ljava/lang/String;[[Ljava/lang/String;)V"

/**
 * Baseline with no table rows and no installed or failed ids; failureReport and
 * failedResultBytecode are null rather than empty.
 */
internal fun emptyAgentInstrumentationState(): AgentClassInstrumentationState {
  return AgentClassInstrumentationState(
    instrumentationInfoTable = emptyList(),
    successfullyInstalled = emptyList(),
    failureReport = null,
    failedInstrumentationIds = emptyList(),
    failedResultBytecode = null,
  )
}

/**
 * Returns null when the class or method lookup fails or the invocation yields no object reference;
 * otherwise returns a snapshot copied out of debuggee memory at call time.
 */
internal fun getAgentInstrumentationState(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
): AgentClassInstrumentationState? {
  val instrumentationClass = findInstrumentationClass(debugProcess, evaluationContext) ?: return null
  val method = DebuggerUtils.findMethod(
    instrumentationClass,
    getInstrumentationStateMethodName,
    getInstrumentationStateDescriptor,
  ) ?: return null
  // The agent is given internal names, so "com.example.Foo" is sent as "com/example/Foo".
  val classNameArgument = DebuggerUtilsEx.mirrorOfString(className.toAgentClassName(), evaluationContext)
  val value = debugProcess.invokeMethod(evaluationContext, instrumentationClass, method, listOf(classNameArgument))
  val stateObject = value as? ObjectReference ?: return null
  return readAgentInstrumentationState(stateObject)
}

/**
 * Returns false only when a lookup or mirroring step fails; true means the invocations were
 * issued, since their return values are ignored.
 */
internal fun setAgentInstrumentationInfoTable(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
  table: List<List<String>>,
): Boolean {
  val instrumentationClass = findInstrumentationClass(debugProcess, evaluationContext) ?: return false
  val method = DebuggerUtils.findMethod(
    instrumentationClass,
    setInstrumentationStateMethodName,
    setInstrumentationStateDescriptor,
  ) ?: return false
  val classNameReference = DebuggerUtilsEx.mirrorOfString(className.toAgentClassName(), evaluationContext)
  // An empty table skips registration, so clearing a class's table calls only
  // setInstrumentationState.
  if (table.isNotEmpty()) {
    val addBreakpointClassMethod = DebuggerUtils.findMethod(
      instrumentationClass,
      addBreakpointClassMethodName,
      addBreakpointClassDescriptor,
    ) ?: return false
    // The same mirrored name reference is passed to both invocations, and registration always runs
    // before the table is set.
    debugProcess.invokeMethod(evaluationContext, instrumentationClass, addBreakpointClassMethod, listOf(classNameReference))
  }
  // A failure here after addBreakpointClass has already run returns false with the class
  // registered but no table set.
  val tableReference = mirrorStringTable(debugProcess, evaluationContext, table) ?: return false
  debugProcess.invokeMethod(
    evaluationContext,
    instrumentationClass,
    method,
    listOf(classNameReference, tableReference),
  )
  return true
}

private fun findInstrumentationClass(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
): ClassType? {
  return debugProcess.findClass(evaluationContext, instrumentedBreakpointTransformerClass, null) as? ClassType
}

/**
 * Missing fields or unexpected types degrade to empty lists or null instead of throwing;
 * failedResultBytecode stays null when absent, so callers can tell "no bytecode" from an empty
 * array.
 */
private fun readAgentInstrumentationState(state: ObjectReference): AgentClassInstrumentationState {
  return AgentClassInstrumentationState(
    instrumentationInfoTable = readStringTable(readFieldValue(state, "instrumentationInfoTable") as? ArrayReference),
    successfullyInstalled = readIntArray(readFieldValue(state, "successfullyInstalled") as? ArrayReference),
    failureReport = (readFieldValue(state, "failureReport") as? StringReference)?.value(),
    failedInstrumentationIds = readIntArray(readFieldValue(state, "failedInstrumentationIds") as? ArrayReference),
    failedResultBytecode = readByteArray(readFieldValue(state, "failedResultBytecode") as? ArrayReference),
  )
}

/**
 * Rows that are not arrays and non-string elements are dropped, so positions can shift: [["a",
 * null, "b"], null] reads as [["a", "b"]].
 */
private fun readStringTable(table: ArrayReference?): List<List<String>> {
  if (table == null) return emptyList()
  return table.values.mapNotNull { row ->
    (row as? ArrayReference)?.values?.mapNotNull { element -> (element as? StringReference)?.value() }
  }
}

private fun readIntArray(array: ArrayReference?): List<Int> {
  if (array == null) return emptyList()
  return array.values.mapNotNull { (it as? IntegerValue)?.value() }
}

private fun readByteArray(array: ArrayReference?): List<Byte>? {
  if (array == null) return null
  return array.values.mapNotNull { (it as? ByteValue)?.byteValue() }
}

/**
 * Runs after the agent reports results. Each prepared result the agent installed is either reused
 * from the previous IDE state or handed to the breakpoint manager.
 */
internal fun installHotSwapInstrumentation(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl,
  className: String,
  state: HotSwapInstrumentationTransactionStatePerClass,
  agentState: AgentClassInstrumentationState,
) {
  val installedIds = agentState.successfullyInstalled.toSet()
  if (installedIds.isEmpty()) {
    // An empty installed set is an error only when the agent gave no failure report although
    // results were prepared.
    if (agentState.failureReport == null && state.preparedResults.isNotEmpty()) {
      Logger.getInstance(MethodHandles.lookup().lookupClass())
        .error("Breakpoint instrumentation HotSwap installed no breakpoints and reported no failure for $className")
    }
    return
  }

  // Installed ids without a matching prepared result are ignored; if none match at all, the
  // mismatch is logged.
  val installableResults = state.preparedResults.filter { it.compilationData.instrumentationId in installedIds }
  if (installableResults.isEmpty()) {
    Logger.getInstance(MethodHandles.lookup().lookupClass())
      .error(
        "Breakpoint instrumentation HotSwap reported unknown installed instrumentation IDs for $className: $installedIds"
      )
    return
  }

  // Re-keys previous IDE states by instrumentation id; if two requestors share an id, associateBy
  // keeps the last entry.
  val previousIdeStatesById = state.previousIdeStates.entries.associateBy {
    it.value.instrumentationId
  }
  val statesToInstall = ArrayList<PrepareInstrumentationResult>()
  for (result in installableResults) {
    val previousIdeStateEntry = previousIdeStatesById[result.compilationData.instrumentationId]
    val previousIdeState = previousIdeStateEntry?.value
    // Example: prepared ids {1, 2}, agent installed {2}, and id 2 has a reusable previous state;
    // it is restored to its old requestor, statesToInstall stays empty and the method returns
    // early.
    if (previousIdeStateEntry == null || previousIdeState == null ||
        !shouldReusePreviousInstrumentationStateAfterHotSwap(previousIdeState, result)
    ) {
      statesToInstall.add(result)
      continue
    }

    val requestor = previousIdeStateEntry.key
    restoreInstalledInstrumentationState(debugProcess, requestor, previousIdeState)
  }
  if (statesToInstall.isEmpty()) {
    return
  }

  // One class name can be loaded by several loaders; the manager is called once per distinct
  // non-null loader with the same list, and classes whose classLoader() is null are skipped.
  val loadedClasses = debugProcess.findLoadedClasses(suspendContext, className)
  for (classLoader in loadedClasses.mapNotNull { it.classLoader() }.distinct()) {
    val finalBatchData = statesToInstall.map { it.compilationData.instrumentationId }
    debugProcess.instrumentationBreakpointManager.resolveHotSwapInstallationStatus(
      suspendContext,
      statesToInstall,
      finalBatchData,
      classLoader,
    )
  }
}

/**
 * Rollback after a failed HotSwap: the agent table is reset to the pre-HotSwap table, then every
 * previous IDE state is re-registered; IDE states are restored even if the agent reset fails,
 * which is only logged.
 */
internal fun restorePreviousInstrumentation(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
  state: HotSwapInstrumentationTransactionStatePerClass,
) {
  if (!setAgentInstrumentationInfoTable(debugProcess, evaluationContext, className, state.previousAgentState.instrumentationInfoTable)) {
    Logger.getInstance(MethodHandles.lookup().lookupClass())
      .error("Cannot restore breakpoint instrumentation info table after failed HotSwap for $className")
  }
  for ((requestor, previousIdeState) in state.previousIdeStates) {
    restoreInstalledInstrumentationState(debugProcess, requestor, previousIdeState)
  }
}

/**
 * Registers the state with the instrumentation breakpoint manager and, keyed by requestor, with
 * the requests manager.
 */
private fun restoreInstalledInstrumentationState(
  debugProcess: DebugProcessImpl,
  requestor: Requestor,
  instrumentationState: InstrumentationBreakpointStateImpl,
) {
  debugProcess.instrumentationBreakpointManager.addInstalledInstrumentationState(instrumentationState)
  debugProcess.requestsManager
    .addInstrumentationInfo(requestor, instrumentationState)
}

private fun String.toAgentClassName(): String {
  return replace('.', '/')
}

/**
 * Looks the field up on the object's runtime type; returns null when no field has that name.
 */
private fun readFieldValue(state: ObjectReference, fieldName: String): Value? {
  val field = DebuggerUtils.findField(state.referenceType(), fieldName) ?: return null
  return state.getValue(field)
}
