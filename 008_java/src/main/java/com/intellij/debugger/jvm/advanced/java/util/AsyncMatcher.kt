package com.intellij.debugger.jvm.advanced.java.util

import com.intellij.util.containers.MultiMap
import kotlin.time.Duration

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
 * Takes the first value for [key] from [values2] and passes it with [value1] to [callback];
 * if there is none, stores [value1] in [values1] (when given) and returns false.
 */
private inline fun <K : Any, V1 : Any, V2: Any> matchAndCallback(key: K, value1: V1, values1: MultiMap<K, V1>?, values2: MultiMap<K, V2>, callback: (K, V1, V2) -> Unit): Boolean {
  val values2ForKey = values2[key]
  if (values2ForKey.isEmpty()) {
    values1?.putValue(key, value1)
    return false
  }

  // The oldest stored value is matched first, so pairs form in insertion order per key.
  val value2 = values2ForKey.first()
  values2.remove(key, value2)

  callback(key, value1, value2)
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
