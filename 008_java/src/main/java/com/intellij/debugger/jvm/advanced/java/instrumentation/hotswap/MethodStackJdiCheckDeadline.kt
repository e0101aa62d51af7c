/*
 * Measures time from construction and reports whether the configured method-stack check timeout,
 * in milliseconds, has passed.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

internal class MethodStackJdiCheckDeadline {
    private val startedAtNanos = System.nanoTime()

    fun isExceeded(): Boolean {
        return System.nanoTime() - startedAtNanos >= getMethodStackJdiCheckTimeoutMillis() * 1_000_000L
    }

    fun elapsedMillis(): Long {
        return elapsedMs(startedAtNanos)
    }
}
