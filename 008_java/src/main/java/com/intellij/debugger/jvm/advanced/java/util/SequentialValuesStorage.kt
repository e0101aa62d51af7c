/*
 * Counts distinct received sequence numbers from 0 upward, remembering gaps below the highest one.
 */
package com.intellij.debugger.jvm.advanced.java.util

class SequentialValuesStorage {

  private var next = 0L
  private val skipped = mutableSetOf<Long>()

  fun add(value: Long): Boolean {
    return when {
      value == next -> {
        ++next
        true
      }
      value > next -> {
        // For example, with next 2, add(5) records 2, 3 and 4 as skipped and sets next to 6.
        skipped.addAll(next until value)
        next = value + 1
        true
      }
      else -> {
        skipped.remove(value)
      }
    }
  }

  val size: Long
    get() = next - skipped.size

  fun getMaxSequentialValue(): Long {
    val absent = if (skipped.isEmpty()) next else skipped.min()
    return absent - 1
  }
}
