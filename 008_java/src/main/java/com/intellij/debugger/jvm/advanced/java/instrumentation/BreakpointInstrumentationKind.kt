/*
 * Separates conditional, logging and conditional-logging instrumentation, as used in statistics.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

enum class BreakpointInstrumentationKind {
  CONDITIONAL,
  LOGGING,
  CONDITIONAL_LOGGING
}
