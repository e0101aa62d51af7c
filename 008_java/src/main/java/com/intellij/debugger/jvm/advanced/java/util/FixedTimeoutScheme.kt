/*
 * Returns the same durations on every call; the second defaults to the first.
 */
package com.intellij.debugger.jvm.advanced.java.util

import kotlin.time.Duration

class FixedTimeoutScheme(
  private val timeout1: Duration,
  private val timeout2: Duration = timeout1,
) : TimeoutScheme {

  override fun calculateValue1Timeout(): Duration {
    return timeout1
  }

  override fun calculateValue2Timeout(): Duration {
    return timeout2
  }
}
