package com.intellij.debugger.jvm.advanced.java.util

import com.intellij.util.containers.MultiMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.jetbrains.annotations.TestOnly

// Clamps to Long.MAX_VALUE instead of overflowing
private fun calculateDeadlineNs(currentTimeNs: Long, timeout: Duration): Long {
  val timeoutNs = timeout.inWholeNanoseconds
  // Example: a current time of Long.MAX_VALUE - 5 with a 10 ns timeout gives Long.MAX_VALUE.
  // Negative timeouts are subtracted directly.
  return if (timeoutNs >= 0 && Long.MAX_VALUE - timeoutNs < currentTimeNs) Long.MAX_VALUE else currentTimeNs + timeoutNs
}

private fun isDeadlineReached(deadlineNs: Long, currentTimeNs: Long): Boolean {
  return currentTimeNs >= deadlineNs
}

private fun <K : Any, V : Any> createMultiMap(): MultiMap<K, V> {
  return MultimapWithFastRemove<K, V>()
}

/**
 * Takes the first value for [key] from [otherBuffer] and passes it with [value] to [onMatch];
 * if there is none, stores [value] in [currentBuffer] (when given) and returns false.
 */
private inline fun <K : Any, V1 : Any, V2: Any> matchAndCallback(key: K, value: V1, currentBuffer: MultiMap<K, V1>?, otherBuffer: MultiMap<K, V2>, onMatch: (K, V1, V2) -> Unit): Boolean {
  val values2ForKey = otherBuffer[key]
  if (values2ForKey.isEmpty()) {
    currentBuffer?.putValue(key, value)
    return false
  }

  // The oldest stored value is matched first, so pairs form in insertion order per key.
  val value2 = values2ForKey.first()
  otherBuffer.remove(key, value2)

  onMatch(key, value, value2)
  return true
}

/**
 * Backs each key with an ArrayDeque, so taking and removing the first value stays cheap.
 */
private class MultimapWithFastRemove<Key, Value> : MultiMap<Key, Value>() {
  override fun createCollection(): MutableCollection<Value> {
    return ArrayDeque()
  }
}

/**
 * Class that is used for matching asynchronous value addition.
 *
 * Both Value1 and Value2 are stored in separate buffers, and as soon as they
 * are match in each buffer, [matchCallback] is called.
 *
 * There are two buffers for each value:
 * - `xxxValues` it is an active buffer, which is filled with new values.
 * - `oldXxxValues` it is a buffer with values that were not matched yet and were
 *   not yet expired but will be expired soon.
 *
 * Both buffers are rotated by flipping [isOldEpoch1] and [isOldEpoch2].
 * This operation is done on the coroutine on the background.
 * After rotation, all the "old" values are expelled since they do not have a
 * match and should have already appeared. If they didn't appear, then there is no
 * match.
 *
 * @param timeoutScheme scheme that provides the timeouts for buffer rotation.
 * @param discardCallback1 callback that is called when value1 is discarded.
 * @param discardCallback2 callback that is called when value2 is discarded.
 * @param matchCallback callback that is called when Value1 and Value2 are match.
 */
internal class AsyncMatcher<Key : Any, Value1: Any, Value2: Any>(
  cs: CoroutineScope,
  private val timeoutScheme: TimeoutScheme,
  private val discardCallback1: ((Key, Value1) -> Unit)? = null,
  private val discardCallback2: ((Key, Value2) -> Unit)? = null,
  private val matchCallback: (Key, Value1, Value2) -> Unit,
) {
  /**
   * Value2 events pass their own value first to matchAndCallback. This adapter swaps the arguments
   * back into (key, value1, value2) order.
   */
  private val inverseCallback: (Key, Value2, Value1) -> Unit = { key, value2, value1 ->
    matchCallback(key, value1, value2)
  }

  constructor(
    cs: CoroutineScope,
    matchTimeout: Duration,
    discardCallback1: ((Key, Value1) -> Unit)? = null,
    discardCallback2: ((Key, Value2) -> Unit)? = null,
    matchCallback: (Key, Value1, Value2) -> Unit
  ) : this(
    cs,
    FixedTimeoutScheme(matchTimeout),
    discardCallback1,
    discardCallback2,
    matchCallback,
  )

  /**
   * Values that are still queued when the channel is cancelled are passed to their discard
   * callbacks instead of being lost silently.
   */
  private val channel: Channel<Event> = Channel(UNLIMITED, onUndeliveredElement = ::discardEvent)
  private val rotationChannel: Channel<Unit> = Channel(UNLIMITED)

  private val _bufferRotateFlow = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1
  )

  /**
   * Flipping a flag swaps which backing map is active and which is old, so rotation never copies
   * entries.
   */
  private var isOldEpoch1: Boolean = false
  private var isOldEpoch2: Boolean = false

  private val _values1: MultiMap<Key, Value1> = createMultiMap()
  private val _oldValues1: MultiMap<Key, Value1> = createMultiMap()

  private val _values2: MultiMap<Key, Value2> = createMultiMap()
  private val _oldValues2: MultiMap<Key, Value2> = createMultiMap()

  private val values1: MultiMap<Key, Value1> get() =
    if (isOldEpoch1) _oldValues1 else _values1

  private val oldValues1: MultiMap<Key, Value1> get() =
    if (isOldEpoch1) _values1 else _oldValues1

  private val values2: MultiMap<Key, Value2> get() =
    if (isOldEpoch2) _oldValues2 else _values2

  private val oldValues2: MultiMap<Key, Value2> get() =
    if (isOldEpoch2) _values2 else _oldValues2

  @TestOnly
  val bufferRotateFlow: SharedFlow<Unit> = _bufferRotateFlow.asSharedFlow()

  init {
    cs.launch {
      var currentTimeNs = System.nanoTime()
      var nextValue1RotationNs = calculateDeadlineNs(
        currentTimeNs = currentTimeNs,
        timeout = timeoutScheme.calculateValue1Timeout()
      )
      var nextValue2RotationNs = calculateDeadlineNs(
        currentTimeNs = currentTimeNs,
        timeout = timeoutScheme.calculateValue2Timeout()
      )
      while (true) {
        currentTimeNs = System.nanoTime()
        val nextRotationTimeNs = minOf(nextValue1RotationNs, nextValue2RotationNs)
        // Clamped to zero because a deadline can already be in the past after a slow iteration,
        // and delay(0) simply yields.
        val timeUntilNextRotationNs = (nextRotationTimeNs - currentTimeNs).coerceAtLeast(0L)
        delay(timeUntilNextRotationNs.nanoseconds)

        currentTimeNs = System.nanoTime()
        val rotateValue1 = isDeadlineReached(
          deadlineNs = nextValue1RotationNs,
          currentTimeNs = currentTimeNs
        )
        val rotateValue2 = isDeadlineReached(
          deadlineNs = nextValue2RotationNs,
          currentTimeNs = currentTimeNs
        )
        if (rotateValue1 || rotateValue2) {
          channel.send(RotateBuffersEvent(rotateValue1 = rotateValue1, rotateValue2 = rotateValue2))
          if (rotateValue1) {
            // The next deadline counts from the current time, not from the old deadline, so late
            // rotations drift instead of bunching up to catch up.
            nextValue1RotationNs = calculateDeadlineNs(
              currentTimeNs = currentTimeNs,
              timeout = timeoutScheme.calculateValue1Timeout()
            )
          }
          if (rotateValue2) {
            nextValue2RotationNs = calculateDeadlineNs(
              currentTimeNs = currentTimeNs,
              timeout = timeoutScheme.calculateValue2Timeout()
            )
          }
          // Waits until the consumer has applied this rotation before the next deadline is
          // computed. This keeps the rotation events from piling up in the unlimited channel when
          // processing falls behind.
          rotationChannel.receive()
        }
      }

    }
    // ATOMIC start runs the body even if the scope is cancelled before it starts, so the finally
    // block still discards the buffered values.
    cs.launch(start = CoroutineStart.ATOMIC) {
      try {
        channel.consumeEach { event ->
          processEvent(event)
        }
      }
      finally {
        // Drains the buffers when the consumer stops (the scope is cancelled or the channel is
        // closed). The first rotation discards the old values and moves the active ones into the
        // old slot. The second rotation discards those too, so every unmatched value reaches its
        // discard callback.
        processEvent(RotateBuffersEvent(rotateValue1 = true, rotateValue2 = true))
        processEvent(RotateBuffersEvent(rotateValue1 = true, rotateValue2 = true))
      }
    }
  }

  private fun processEvent(event: Event) {
    when (event) {
      is AsyncMatcher<Key, Value1, Value2>.Value1Event -> {
        // Check if there is a match in old values of Value2
        val oldMatch = matchAndCallback(
          key = event.key,
          value = event.value,
          currentBuffer = null,
          otherBuffer = oldValues2,
          onMatch = matchCallback,
        )
        // If there was no match in old then check new buffer
        if (oldMatch) return

        // This lookup runs only when the old buffer had no match. The value stays in the active
        // buffer until a counterpart arrives or two rotations expire it.
        matchAndCallback(
          key = event.key,
          value = event.value,
          currentBuffer = values1,
          otherBuffer = values2,
          onMatch = matchCallback,
        )
      }
      is AsyncMatcher<Key, Value1, Value2>.Value2Event -> {
        // Check if there is a match in old values of Value1
        val oldMatch = matchAndCallback(
          key = event.key,
          value = event.value,
          currentBuffer = null,
          otherBuffer = oldValues1,
          onMatch = inverseCallback,
        )
        // If there was no match in old then check new buffer
        if (oldMatch) return

        matchAndCallback(
          key = event.key,
          value = event.value,
          currentBuffer = values2,
          otherBuffer = values1,
          onMatch = inverseCallback,
        )
      }
      is RotateBuffersEvent -> {
        if (event.rotateValue1) {
          rotateValue1Buffers()
        }
        if (event.rotateValue2) {
          rotateValue2Buffers()
        }
        // tryEmit never suspends, and the one-slot extra buffer lets a single notification through
        // even when no collector is slow.
        _bufferRotateFlow.tryEmit(Unit)
        rotationChannel.trySend(Unit)
      }
    }
  }

  private fun rotateValue1Buffers() {
    // Buffers rotation: oldXxxValues are removed, then xxxValues become oldXxxValues
    if (values1.isEmpty && oldValues1.isEmpty) return
    // Discard non-matched old values
    callDiscardCallback(oldValues1, discardCallback1)
    // The old buffer is cleared before the flip, so after the flip it serves as the empty active
    // buffer.
    oldValues1.clear()
    // Swap buffers
    isOldEpoch1 = !isOldEpoch1
  }

  private fun rotateValue2Buffers() {
    // Buffers rotation: oldXxxValues are removed, then xxxValues become oldXxxValues
    if (values2.isEmpty && oldValues2.isEmpty) return
    // Discard non-matched old values
    callDiscardCallback(oldValues2, discardCallback2)
    oldValues2.clear()
    // Swap buffers
    isOldEpoch2 = !isOldEpoch2
  }

  private fun <V> callDiscardCallback(
    values: MultiMap<Key, V>, callback: ((Key, V) -> Unit)?
  ) {
    if (callback == null) return
    values.entrySet().forEach { (key, keyValues) ->
      keyValues.forEach { value -> callback(key, value) }
    }
  }

  fun addValue1(key: Key, value: Value1) {
    registerEvent(Value1Event(key, value))
  }

  fun addValue2(key: Key, value: Value2) {
    registerEvent(Value2Event(key, value))
  }

  private fun registerEvent(event: Event) {
    // Only fails when the channel is closed, because its capacity is unlimited. In that case the
    // value is discarded right away.
    val result = channel.trySend(event)
    if (!result.isSuccess) {
      discardEvent(event)
    }
  }

  private fun discardEvent(event: Event) {
    when (event) {
      is AsyncMatcher<Key, Value1, Value2>.Value1Event -> {
        discardCallback1?.invoke(event.key, event.value)
      }
      is AsyncMatcher<Key, Value1, Value2>.Value2Event -> {
        discardCallback2?.invoke(event.key, event.value)
      }
      is RotateBuffersEvent -> {
        // Ignore
      }
    }
  }

  /**
   * Some events that are transferred to the channel.
   */
  private sealed interface Event

  private inner class Value1Event(val key: Key, val value: Value1) : Event

  private inner class Value2Event(val key: Key, val value: Value2) : Event

  private class RotateBuffersEvent(val rotateValue1: Boolean, val rotateValue2: Boolean) : Event
}
