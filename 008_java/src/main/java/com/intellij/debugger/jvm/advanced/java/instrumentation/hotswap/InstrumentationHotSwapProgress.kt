/*
 * Sends HotSwap progress callbacks to the IDE log rather than to a UI, and prefixes each message
 * with the session name when one is known. addMessage takes its session on each call. setText,
 * setTitle and setFraction use the session stored by setDebuggerSession, so they log without a
 * name until that setter runs.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.HotSwapProgress
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project

/**
 * Progress callback for [com.intellij.debugger.impl.HotSwapManager] progress calls that writes the progress to the log.
 */
internal class InstrumentationHotSwapProgress(project: Project) : HotSwapProgress(project) {
    private var debuggerSession: DebuggerSession? = null

    override fun addMessage(session: DebuggerSession, type: Int, text: String) {
        val logText = progressMessage(session, text)
        // Message types above 3 are logged as warnings; every other type is logged only at debug
        // level.
        if (type > 3) {
            thisLogger().warn(logText)
        } else {
            thisLogger().debug(logText)
        }
    }

    override fun setText(text: String) {
        logProgress(text)
    }

    override fun setTitle(title: String) {
        logProgress(title)
    }

    override fun setFraction(v: Double) {
        // A fraction of 0.42 is logged as "42%". The guard avoids building the string when debug
        // logging is off.
        if (thisLogger().isDebugEnabled) {
            thisLogger().debug(progressMessage(debuggerSession, "${(v * 100).toInt()}%"))
        }
    }

    override fun setDebuggerSession(debuggerSession: DebuggerSession) {
        this.debuggerSession = debuggerSession
    }

    private fun logProgress(text: String) {
        // Blank texts are skipped, so empty title or text updates leave no log line.
        if (thisLogger().isDebugEnabled && !text.isBlank()) {
            thisLogger().debug(progressMessage(debuggerSession, text))
        }
    }

    private fun progressMessage(session: DebuggerSession?, text: String): String {
        val sessionName = session?.sessionName

        return if (sessionName == null) {
            "Breakpoint instrumentation HotSwap: $text"
        } else {
            "Breakpoint instrumentation HotSwap for $sessionName: $text"
        }
    }
}
