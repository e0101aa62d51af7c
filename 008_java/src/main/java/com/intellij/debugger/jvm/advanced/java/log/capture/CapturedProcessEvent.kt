/*
 * Sealed marker type for events delivered on a wrapper's events channel.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

internal sealed interface CapturedProcessEvent
