/*
 * Checks two parts of pending breakpoint instrumentation. The first is the retry policy, which
 * turns a registry list of delays into one decision per attempt. The second is the state that lets
 * several breakpoints share one pending request for a class and method. The delay helper sets the
 * registry key, reads five decisions and resets the key. The sharing test adds a request, attaches
 * a second breakpoint to it and deletes the breakpoints one at a time.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.jvm.advanced.java.CaptureBreakpoint
import com.intellij.debugger.jvm.advanced.java.CaptureSessionData
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PendingInstrumentationTest {
  /**
   * Reads decisions for attempts 0 through 4 and maps each RetryAfter to its bare delay, so
   * results compare against plain Long values. The finally block sets the key back even when a
   * call throws, so later tests do not see this value.
   */
  private fun delays(registryValue: String): List<Any> {
    val key = Registry.get("debugger.breakpoint.instrumentation.pending.retry.delays.ms")
    key.setValue(registryValue)
    try {
      return (0..4).map {
        when (val decision = PendingBreakpointInstrumentationRetryPolicy.nextRetryDecision(it)) {
          is PendingInstrumentationRetryDecision.RetryAfter -> decision.delayMillis
          else -> decision
        }
      }
    }
    finally {
      key.setValue("")
    }
  }

  @Test
  fun `retries follow the registry delays, with defaults for a malformed list`() {
    val stop = PendingInstrumentationRetryDecision.StopRetrying
    assertEquals(listOf(500L, 1000L, 5000L, 10000L, stop), delays(""))
    // One bad entry makes the whole list fall back to the four default delays; the valid 500 is
    // not kept.
    assertEquals(listOf(500L, 1000L, 5000L, 10000L, stop), delays("500,abc"))
    // Spaces around entries are accepted. The two delays cover attempts 0 and 1, and attempts 2
    // through 4 get StopRetrying.
    assertEquals(listOf(20L, 30L, stop, stop, stop), delays("20, 30"))
    // A lone "0" gives KeepRequestsEnabled for all five attempts, checked by identity.
    assertTrue(delays("0").all { it === PendingInstrumentationRetryDecision.KeepRequestsEnabled })
  }

  @Test
  fun `a shared pending request is deleted with its last breakpoint`() {
    val project = ProjectImpl("pending")
    val process = DebugProcessImpl(project, null, null)
    val first = CaptureBreakpoint(project, CaptureSessionData())
    val second = CaptureBreakpoint(project, CaptureSessionData())
    val requestor = CaptureBreakpoint(project, CaptureSessionData())
    val state = PendingBreakpointInstrumentationState()

    state.addPendingRequest(first, "C", "m()V", requestor)
    assertTrue(state.addBreakpointToExistingPendingRequest(second, "C", "m()V"))
    assertEquals(listOf(first, second), state.getPendingBreakpointsForMethod("C", "m()V"))

    // Deleting the first of two breakpoints returns 0 and keeps the requestor for C, because the
    // request still has the second breakpoint. Deleting the last one returns 1 and clears
    // everything for C.
    assertEquals(0, state.deletePendingRequests(process, first))
    assertSame(requestor, state.getPendingRequestorsForClass("C").single())
    assertEquals(1, state.deletePendingRequests(process, second))
    assertEquals(0, state.getPendingRequestorCountForClass("C"))
    assertEquals(false, state.hasPendingRequests(second))
  }
}
