/*
 * Tests two matching utilities. SequentialValuesStorage holds Long values and tracks the highest
 * value reached from 0 without a gap. AsyncMatcher pairs values of two kinds by key on a coroutine
 * scope. It calls a discard callback for a value left unmatched after a fixed timeout or when the
 * scope is cancelled. Each matcher test builds a Recorder, feeds it values and polls its event
 * list.
 */
package com.intellij.debugger.jvm.advanced.java.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds

class MatchingTest {
  @Test
  fun `sequential values fill gaps and reject repeats`() {
    val storage = SequentialValuesStorage()
    // After 0, 1 and 5 the gap-free run stops at 1. Adding 3, then 3 again (rejected and not
    // counted), then 2 and 4 fills the gap, so the maximum becomes 5 and the size 6.
    assertEquals(listOf(true, true, true), listOf(0L, 1L, 5L).map(storage::add))
    assertEquals(3, storage.size)
    assertEquals(1, storage.getMaxSequentialValue())
    assertEquals(listOf(true, false, true, true), listOf(3L, 3L, 2L, 4L).map(storage::add))
    assertEquals(6, storage.size)
    assertEquals(5, storage.getMaxSequentialValue())
  }

  private class Recorder {
    val events = CopyOnWriteArrayList<String>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Matches and discards are logged as strings in arrival order. The 100 ms fixed timeout sets
     * when an unmatched value is discarded.
     */
    val matcher = AsyncMatcher<String, String, String>(
      scope, FixedTimeoutScheme(100.milliseconds),
      discardCallback1 = { k, v -> events += "discard1 $k $v" },
      discardCallback2 = { k, v -> events += "discard2 $k $v" },
    ) { k, v1, v2 -> events += "match $k $v1 $v2" }

    /**
     * Waits up to timeoutMs for at least count events without asserting; callers check the list
     * afterwards.
     */
    fun awaitEvents(count: Int, timeoutMs: Long = 2000) {
      val end = System.currentTimeMillis() + timeoutMs
      while (events.size < count && System.currentTimeMillis() < end) Thread.sleep(5)
    }
  }

  @Test
  fun `values with one key are matched`() {
    val r = Recorder()
    val start = System.currentTimeMillis()
    r.matcher.addValue1("k", "a")
    r.matcher.addValue2("k", "b")
    r.awaitEvents(1)
    // The match must come well before the 100 ms timeout.
    assertTrue(System.currentTimeMillis() - start < 200)
    assertEquals(listOf("match k a b"), r.events)
    r.scope.cancel()
  }

  @Test
  fun `each waiting value is paired with one match, oldest first`() {
    val r = Recorder()
    r.matcher.addValue2("x", "first")
    r.matcher.addValue2("x", "second")
    r.matcher.addValue1("x", "line1")
    r.matcher.addValue1("x", "line2")
    r.awaitEvents(2)
    // The extra wait gives a stray third event, such as a discard or a wrong pairing, time to show
    // up before the assertion.
    Thread.sleep(50)
    assertEquals(listOf("match x line1 first", "match x line2 second"), r.events)
    r.scope.cancel()
  }

  @Test
  fun `an unmatched value is discarded after one to two timeouts`() {
    val r = Recorder()
    val start = System.currentTimeMillis()
    r.matcher.addValue1("k", "a")
    r.awaitEvents(1)
    val elapsed = System.currentTimeMillis() - start
    assertEquals(listOf("discard1 k a"), r.events)
    // The range covers one to two 100 ms timeouts plus scheduling slack.
    assertTrue(elapsed in 90..400, "discarded after $elapsed ms")
    r.scope.cancel()
  }

  @Test
  fun `cancelling the scope discards every waiting value`() {
    val r = Recorder()
    r.matcher.addValue1("k", "a")
    r.matcher.addValue2("j", "b")
    Thread.sleep(20)
    // Cancelling before the timeout means both discards come from cancellation. They are compared
    // as a set because the two callbacks have no fixed order.
    r.scope.cancel()
    r.awaitEvents(2)
    assertEquals(setOf("discard1 k a", "discard2 j b"), r.events.toSet())
  }
}
