package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebugProcessAdapterImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.executeOnDMT
import com.intellij.debugger.impl.DebuggerManagerListener
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.openapi.project.Project

internal class DebuggerAgentDataCapture(private val project: Project) : DebuggerManagerListener {
  private val sessions get() = DebuggerAgentDataCaptureSessions.getInstance(project)

  override fun sessionCreated(session: DebuggerSession?) {
    if (session == null) return
    // No session data means capture is off for this session, so no listener or consumers are set
    // up.
    val data = sessions.createSessionData(session) ?: return
    session.process.addDebugProcessListener(object : DebugProcessAdapterImpl() {
      override fun paused(suspendContext: SuspendContextImpl) {
        // On every pause, batched data still held by the agent is flushed so output is current at
        // the stop.
        flushBatchedData(suspendContext, data.captureEventIdStorage, true)
      }
    })
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionCreated)
  }

  override fun sessionAttached(session: DebuggerSession?) {
    if (session == null) return
    // The breakpoint is only created for sessions registered in sessionCreated.
    val data = sessions.findSessionData(session) ?: return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionAttached)
    val breakpoint = CaptureBreakpoint(project, data)
    val debugProcess = session.process
    // Request creation must run on the debugger manager thread.
    debugProcess.managerThread.executeOnDMT {
      breakpoint.createRequest(debugProcess)
    }
  }

  override fun sessionDetached(session: DebuggerSession?) {
    if (session == null) return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionDetached)
    // Data is dropped on detach as well as removal, so a detached session stops feeding capture.
    sessions.removeSessionData(session)
  }

  override fun sessionRemoved(session: DebuggerSession?) {
    if (session == null) return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionRemoved)
    sessions.removeSessionData(session)
  }
}
