package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.util.Key

/**
 * Event carrying process output [text] of the given [outputType].
 */
internal data class TextAvailableEvent(val text: String, val outputType: Key<*>) : CapturedProcessEvent
