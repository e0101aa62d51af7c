/*
 * Lists events that can trigger a hot swap of breakpoint instrumentation.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

enum class BreakpointInstrumentationHotSwapTrigger {
  BREAKPOINT_ADDED,
  BREAKPOINT_CHANGED,
  PENDING_METHOD_ENTRY,
  EXTERNAL_HOT_SWAP_TRIGGER
}
