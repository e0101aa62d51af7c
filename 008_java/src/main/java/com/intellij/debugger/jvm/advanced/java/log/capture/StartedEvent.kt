package com.intellij.debugger.jvm.advanced.java.log.capture

/**
 * Event signalling that the process has started.
 */
internal data object StartedEvent : CapturedProcessEvent
