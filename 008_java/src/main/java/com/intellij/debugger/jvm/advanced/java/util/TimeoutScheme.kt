/*
 * Two timeouts; sealed, so implementations stay in this module.
 */
package com.intellij.debugger.jvm.advanced.java.util

import kotlin.time.Duration

sealed interface TimeoutScheme {
  fun calculateValue1Timeout(): Duration
  fun calculateValue2Timeout(): Duration
}
