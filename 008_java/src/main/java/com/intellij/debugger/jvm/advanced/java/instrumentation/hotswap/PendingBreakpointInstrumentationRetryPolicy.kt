/*
 * Maps a retry attempt index to a pending-instrumentation decision, using comma-separated delays
 * read from the registry or the built-in defaults.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.openapi.util.registry.RegistryManager

internal object PendingBreakpointInstrumentationRetryPolicy {
  private val defaultRetryDelaysMillis = longArrayOf(500, 1000, 5000, 10000)

  fun nextRetryDecision(retryDelayIndex: Int): PendingInstrumentationRetryDecision {
    val retryDelaysMillis = retryDelaysMillis() ?: return PendingInstrumentationRetryDecision.KeepRequestsEnabled
    // An index past the list's end stops retrying: with the defaults, index 3 gives
    // RetryAfter(10000) and index 4 gives StopRetrying.
    return retryDelaysMillis.getOrNull(retryDelayIndex)
      ?.let(PendingInstrumentationRetryDecision::RetryAfter)
      ?: PendingInstrumentationRetryDecision.StopRetrying
  }

  private fun retryDelaysMillis(): LongArray? {
    val registryValue = RegistryManager.getInstance()
      .stringValue(pendingInstrumentationRetryDelaysRegistryKey)
      ?.trim()
    // "0" disables retrying: requests are kept enabled instead
    if (registryValue == "0") {
      return null
    }

    if (registryValue.isNullOrEmpty()) {
      return defaultRetryDelaysMillis
    }

    // Any blank, non-numeric or non-positive entry rejects the whole list, so "200, x" or
    // "200,,300" falls back to the defaults.
    val configuredDelaysMillis = registryValue
      .split(',')
      .map { it.trim().toLongOrNull() }
      .takeIf { delays -> delays.all { delay -> delay != null && delay > 0 } }
      ?.filterNotNull()
      ?.toLongArray()

    return configuredDelaysMillis ?: defaultRetryDelaysMillis
  }
}
