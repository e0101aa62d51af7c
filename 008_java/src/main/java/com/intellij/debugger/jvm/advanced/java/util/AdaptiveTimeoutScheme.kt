/*
 * Supplies two independent timeouts, each equal to its adaptive value during an initial period and
 * to its basic value afterwards. Both periods are measured from the scheme's construction. For
 * example, with basic 5s, adaptive 1s and period 10s, calls in the first 10 seconds return 1s and
 * every later call returns 5s.
 */
package com.intellij.debugger.jvm.advanced.java.util

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AdaptiveTimeoutScheme(
  basicTimeout1: Duration,
  adaptiveTimeout1: Duration = basicTimeout1,
  adaptivePeriod1: Duration = Duration.ZERO,
  basicTimeout2: Duration = basicTimeout1,
  adaptiveTimeout2: Duration = basicTimeout2,
  adaptivePeriod2: Duration = Duration.ZERO,
) : TimeoutScheme {

  /**
   * Both states share one start instant.
   */
  private val initialTimeNs = System.nanoTime()

  private val value1Timeout = AdaptiveTimeoutState(basicTimeout1, adaptiveTimeout1, adaptivePeriod1, initialTimeNs)
  private val value2Timeout = AdaptiveTimeoutState(basicTimeout2, adaptiveTimeout2, adaptivePeriod2, initialTimeNs)

  override fun calculateValue1Timeout(): Duration {
    return value1Timeout.calculateTimeout()
  }

  override fun calculateValue2Timeout(): Duration {
    return value2Timeout.calculateTimeout()
  }
}

/**
 * Uses [adaptiveTimeout] until [adaptivePeriod] has passed since [initialTimeNs], then [basicTimeout].
 */
private class AdaptiveTimeoutState(
  private val basicTimeout: Duration,
  private val adaptiveTimeout: Duration,
  private val adaptivePeriod: Duration,
  private val initialTimeNs: Long,
) {

  /**
   * Once set it never resets, so later calls skip reading the clock.
   */
  private var adaptivePeriodPassed = false

  fun calculateTimeout(): Duration {
    if (adaptivePeriodPassed) {
      return basicTimeout
    }
    else {
      val currentTimeNs = System.nanoTime()
      val timePassed = (currentTimeNs - initialTimeNs).toDuration(DurationUnit.NANOSECONDS)
      // With the default ZERO period the first call already switches to the basic timeout.
      if (timePassed >= adaptivePeriod) {
        adaptivePeriodPassed = true
        return basicTimeout
      }
      else {
        return adaptiveTimeout
      }
    }
  }
}
