package com.intellij.debugger.jvm.advanced.java.log.capture

/**
 * Event signalling that the process is about to terminate.
 */
internal data class WillTerminateEvent(val willBeDestroyed: Boolean) : CapturedProcessEvent
