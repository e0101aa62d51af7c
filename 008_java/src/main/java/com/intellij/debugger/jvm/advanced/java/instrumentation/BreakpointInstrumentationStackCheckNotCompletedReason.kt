/*
 * Names why a stack check was left incomplete: timeouts, JDI errors, too many incomplete stacks or
 * unresolved target methods.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

enum class BreakpointInstrumentationStackCheckNotCompletedReason {
  NO_STACK_CHECK_INCOMPLETE_REASON,
  SUSPEND_CONTEXT_TIMEOUT,

  CURRENT_THREAD_JDI_TIMEOUT,
  HELPER_TIMED_OUT,
  TOO_MANY_INCOMPLETE_STACKS,
  INCOMPLETE_STACKS_JDI_TIMEOUT,
  INCOMPLETE_STACKS_JDI_ERROR,

  JDI_ERROR,
  TARGET_METHODS_WERE_NOT_RESOLVED
}
