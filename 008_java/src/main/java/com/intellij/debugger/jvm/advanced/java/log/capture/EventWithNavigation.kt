/*
 * Pairs a captured event with its arrival time and navigation info that can be set later.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

internal data class EventWithNavigation(val event: CapturedProcessEvent) {
  val arrivalTimeMs: Long = System.currentTimeMillis()

  @Volatile var info: NavigationInfo? = null
}
