/*
 * Forwards JVM hot-swap notifications to the instrumentation breakpoint manager's hot-swap
 * transaction state. Before the swap it receives the class names about to be reloaded, and after
 * the swap the names actually reloaded. Both callbacks return early unless the mode is at least
 * SUPPORT_ONLY_EXTERNAL_HOTSWAP.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.hotswap.JvmHotSwapListener
import com.intellij.debugger.jvm.advanced.java.instrumentation.instrumentationBreakpointManager

@Suppress("unused")
class BreakpointInstrumentationHotSwapListener : JvmHotSwapListener {
    override fun beforeHotSwap(session: DebuggerSession, classesToReload: Set<String>) {
        // beforeHotSwap must run on the debugger manager thread, while afterHotSwap makes no such
        // check.
        DebuggerManagerThreadImpl.assertIsManagerThread()

        if (!isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.SUPPORT_ONLY_EXTERNAL_HOTSWAP)) {
            return
        }

        val debugProcess: DebugProcessImpl = session.process
        debugProcess.instrumentationBreakpointManager.hotSwapInstrumentationTransactionState
            .beforeHotSwap(classesToReload)
    }

    override fun afterHotSwap(
        session: DebuggerSession,
        classesToReload: Set<String>,
        reloadedClasses: Set<String>
    ) {
        if (!isBreakpointInstrumentationHotSwapModeAtLeast(BreakpointInstrumentationHotSwapMode.SUPPORT_ONLY_EXTERNAL_HOTSWAP)) {
            return
        }

        val debugProcess: DebugProcessImpl = session.process
        // Only reloadedClasses is passed on here, and classesToReload is ignored.
        debugProcess.instrumentationBreakpointManager.hotSwapInstrumentationTransactionState
            .afterHotSwap(reloadedClasses)
    }
}
