/*
 * Models three outcomes of a retry check: keep requests enabled, stop retrying, or retry after a
 * delay.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

internal sealed class PendingInstrumentationRetryDecision {
    object KeepRequestsEnabled : PendingInstrumentationRetryDecision()
    object StopRetrying : PendingInstrumentationRetryDecision()
    class RetryAfter(val delayMillis: Long) : PendingInstrumentationRetryDecision()
}
