/*
 * Holds one class's agent instrumentation result: info table rows, installed and failed id lists,
 * an optional failure report and optional failed bytecode.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

internal data class AgentClassInstrumentationState(
  val instrumentationInfoTable: List<List<String>>,
  val successfullyInstalled: List<Int>,
  val failureReport: String?,
  val failedInstrumentationIds: List<Int>,
  val failedResultBytecode: List<Byte>?
) {

  /**
   * True if the info table or the installed list has entries; failures alone, with both empty,
   * give false.
   */
  val hasInstrumentation: Boolean
    get() = instrumentationInfoTable.isNotEmpty() || successfullyInstalled.isNotEmpty()
}
