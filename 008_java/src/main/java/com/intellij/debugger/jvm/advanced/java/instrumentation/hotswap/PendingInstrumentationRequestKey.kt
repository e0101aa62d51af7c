/*
 * Keys a pending request by class name plus method key string.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

internal data class PendingInstrumentationRequestKey(
    val className: String,
    val methodKey: String
)
