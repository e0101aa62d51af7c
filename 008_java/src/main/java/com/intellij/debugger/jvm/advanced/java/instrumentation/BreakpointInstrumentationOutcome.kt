package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Result of one instrumentation attempt. The ERROR_IN_CODE_FRAGMENT_ values and
 * RUNTIME_USER_EXCEPTION point at user code, while LOADING_ERROR, RUNTIME_MISCOMPILATION_EXCEPTION
 * and RUNTIME_INCORRECT_INSTRUMENTATION point at generated code. Keep each kind of failure in its
 * own bucket when adding values.
 */
enum class BreakpointInstrumentationOutcome {
  SUCCESS_HIT, // The instrumentation is successful and has a chance to trigger
  SUCCESSFULLY_INSTALLED, // The instrumentation is successfully installed
  WILL_TRY_TO_INSTALL, // The instrumentation will try to install at late
  UNSUPPORTED_BREAKPOINT_CONFIGURATION, // Instrumentation was not even being supported intentionally
  INSTRUMENTATION_IS_IMPOSSIBLE, // Instrumentation will not succeed even under best circumstances, so we don't even try
  INSTRUMENTATION_FAILED_IN_AGENT, // Agent tried but failed to instrument
  ERROR_IN_CODE_FRAGMENT_PRECHECKS, // There is some problem in user code, e.g. invalid imports
  ERROR_IN_CODE_FRAGMENT_COMPILATION, // The error is definitely in user code since it is found in compilation, e.g. errors in expressions or syntax
  ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION, // Java-specific validation catches some errors and then turns them into warnings
  LOADING_ERROR, // Instrumentation generates classes that classloader could not find (most likely due to miscompilation issues)
  RUNTIME_USER_EXCEPTION, // User caused an exception during execution of inserted code
  RUNTIME_MISCOMPILATION_EXCEPTION, // The perceived exception originates in our miscompiled code
  RUNTIME_INCORRECT_INSTRUMENTATION, // Inserted code has had some runtime logical error without exception
  OTHER_ERROR, // some exception during processing of the instrumentation
}
