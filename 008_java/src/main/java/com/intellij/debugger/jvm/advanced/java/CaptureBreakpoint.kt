/*
 * Sets a non-suspending breakpoint at the first instruction of outputWritten in the agent's
 * storage class, waiting for that class to be prepared if it is not loaded yet. Each hit reads the
 * method's first argument as a string and passes it, with the session's id storage, to
 * consumeCapturedEvents, then lets the thread continue.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.LogCaptureBundle
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.SyntheticLineBreakpoint
import com.intellij.openapi.project.Project
import com.sun.jdi.InvalidStackFrameException
import com.sun.jdi.ReferenceType
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal class CaptureBreakpoint(project: Project, private val data: CaptureSessionData): SyntheticLineBreakpoint(project),
                                                                                 InstrumentedTechnicalBreakpoint {
  init {
    suspendPolicy = DebuggerSettings.SUSPEND_NONE
  }

  /**
   * Thread filtering is bypassed, so hits are handled whatever thread wrote the output.
   */
  override fun shouldIgnoreThreadFiltering(): Boolean = true

  override fun getDisplayName(): String {
    return LogCaptureBundle.message("debugger.log.capture.breakpoint.name")
  }

  override fun createRequest(debugProcess: DebugProcessImpl) {
    createOrWaitPrepare(debugProcess, LOG_CAPTURE_STORAGE_CLASS_NAME)
  }

  override fun createRequestForPreparedClass(debugProcess: DebugProcessImpl, classType: ReferenceType) {
    // single() throws unless exactly one method named outputWritten is declared.
    val method = DebuggerUtilsEx.declaredMethodsByName(classType, "outputWritten").single()
    assert(!method.isNative && !method.isAbstract )
    // stop at the very first instruction of the agent's output callback
    val location = method.locationOfCodeIndex(0)

    val manager = debugProcess.requestsManager
    manager.enableRequest(manager.createBreakpointRequest(this, location))
  }

  override fun getEventMessage(event: LocatableEvent?): String = ""

  // never suspends: the captured data is consumed and execution continues
  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    if (event == null) {
      return false
    }
    val context = action.suspendContext ?: return false
    // Frame 0 is outputWritten itself, since the breakpoint sits at its code index 0.
    val frame = event.thread().frame(0)
    val params = try {
      DebuggerUtilsEx.getArgumentValues(frame)
    }
    catch (ignore: InvalidStackFrameException) {
      return false
    }

    // The first argument must be a StringReference, otherwise the cast throws.
    val captured = (params[0] as StringReference).value()
    val vm = DebuggerManagerThreadImpl.getCurrentThread().vmProxy ?: return false
    val session = context.debugProcess.session ?: return false
    // Ids are recorded in the shared storage here, so a later batch flush skips these events.
    consumeCapturedEvents(captured, context, vm, session, data.captureEventIdStorage)

    return false
  }
}
