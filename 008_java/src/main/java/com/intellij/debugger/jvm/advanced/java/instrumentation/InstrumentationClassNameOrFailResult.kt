/*
 * Pairs an optional generated class name with optional instrumentation failure details.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

data class InstrumentationClassNameOrFailResult(
  val className: String?,
  val failDetails: BreakpointInstrumentationFailDetails?,
)
