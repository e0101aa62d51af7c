/*
 * The three outcomes of a method stack check: found, not found, or cut short by timeout.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

internal enum class MethodStackJdiCheckResult {
    FOUND,
    NOT_FOUND,
    TIMED_OUT
}
