package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Pairs breakpoint instrumentation parameters with the data needed to compile them.
 */
data class PrepareInstrumentationResult(
  val instrumentationParameters: BreakpointInstrumentationParameters,
  val compilationData: InstrumentationCompilationData
)
