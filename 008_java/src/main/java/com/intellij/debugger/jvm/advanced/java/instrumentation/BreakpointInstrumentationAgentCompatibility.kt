package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * How the debuggee agent's instrumentation version fits the one this debugger requires.
 */
internal enum class BreakpointInstrumentationAgentCompatibility {
  EXACT_MATCH,
  VERSION_MISMATCH,
  AGENT_TOO_OLD,
  AGENT_TOO_FRESH
}
