/*
 * Maps a process output key to a coarse kind. The logging-breakpoint key is tested first, so it is
 * never reported as stdout or stderr, and any unmatched key becomes OTHER.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

enum class OutputKind {
    STDOUT,
    STDERR,
    LOGGING_BREAKPOINT,
    OTHER;

    companion object {
        fun fromOutputType(outputType: Key<*>): OutputKind = when {
            outputType == Breakpoint.LOGGING_BREAKPOINT_OUTPUT_TYPE -> LOGGING_BREAKPOINT
            ProcessOutputType.isStdout(outputType) -> STDOUT
            ProcessOutputType.isStderr(outputType) -> STDERR
            else -> OTHER
        }
    }
}
