/*
 * Groups one request's key and requestor with the breakpoints it serves and mutable retry state.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.FilteredRequestor

/**
 * Data-class equality and hashing use only key and requestor, never the body fields below.
 */
internal data class PendingInstrumentationRequest(
    val key: PendingInstrumentationRequestKey,
    val requestor: FilteredRequestor
) {
    val breakpoints: LinkedHashSet<Breakpoint<*>> = LinkedHashSet()

    var nextRetryDelayIndex: Int = 0

    var retryGeneration: Int = 0

    var requestsTemporarilyRemoved: Boolean = false
}
