/*
 * Uses the position-manager factory hook only for one-time setup. When JvmDebuggerUtils reports
 * breakpoint instrumentation as switched on, it registers a listener that calls
 * addInstrumentationEngineBreakpoints once the process attaches. It never supplies a position
 * manager.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.JvmDebuggerUtils
import com.intellij.debugger.PositionManager
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebugProcessListener

class InstrumentationBpFakePositionManagerFactory : PositionManagerFactory() {
    override fun createPositionManager(process: DebugProcess): PositionManager? {
        if (!JvmDebuggerUtils.isBreakpointInstrumentationSwitchedOn()) {
            return null
        }

        process.addDebugProcessListener(object : DebugProcessListener {
            override fun processAttached(process: DebugProcess) {
                addInstrumentationEngineBreakpoints(process as DebugProcessImpl)
                // Removing the listener inside its own callback limits the setup to the first
                // attach.
                process.removeDebugProcessListener(this)
            }
        })

        // Both paths return null, so no position manager is ever contributed.
        return null
    }
}
