/*
 * Bundles four read-only values for one class: an agent instrumentation state, prepared
 * instrumentation results, breakpoint states keyed by requestor, and breakpoints to clear.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint

/**
 * As a data class it compares by value and offers copy(); pendingBreakpointsToClear defaults to an
 * empty list, so callers may omit it.
 */
internal data class HotSwapInstrumentationTransactionStatePerClass(
  val previousAgentState: AgentClassInstrumentationState,
  val preparedResults: List<PrepareInstrumentationResult>,
  val previousIdeStates: Map<Requestor, InstrumentationBreakpointStateImpl>,
  val pendingBreakpointsToClear: List<Breakpoint<*>> = emptyList(),
)
