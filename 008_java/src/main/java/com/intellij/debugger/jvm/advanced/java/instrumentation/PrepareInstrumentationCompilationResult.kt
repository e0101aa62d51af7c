package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Pairs the fragment info of an instrumentation with the data needed to compile it.
 */
data class PrepareInstrumentationCompilationResult(
  val fragmentInfo: InstrumentationFragmentInfo,
  val compilationData: InstrumentationCompilationData
)
