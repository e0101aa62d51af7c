/*
 * Records the outcome of checking whether a method appears on a stack.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

enum class BreakpointInstrumentationStackState {
  STACK_NOT_CHECKED,
  NO_METHOD_IN_STACK,
  METHOD_PRESENT_IN_STACK,
  METHOD_CHECK_WAS_NOT_COMPLETED,
}
