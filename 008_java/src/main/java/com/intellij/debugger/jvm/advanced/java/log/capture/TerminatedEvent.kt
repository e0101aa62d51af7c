package com.intellij.debugger.jvm.advanced.java.log.capture

/**
 * Event signalling that the process has terminated with [exitCode].
 */
internal data class TerminatedEvent(val exitCode: Int) : CapturedProcessEvent
