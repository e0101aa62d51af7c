/*
 * Bridges the debugger agent's stdout capture events to the project's LogCapture service. The
 * session lifecycle callbacks register or end the session there, and null sessions are ignored.
 * Each consumed event is parsed only while stdout capture is enabled.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.CaptureEventType
import com.intellij.debugger.jvm.advanced.java.DebuggerAgentDataCaptureConsumer
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.project.Project
import java.io.DataInputStream

class LogCaptureEventConsumer : DebuggerAgentDataCaptureConsumer {

  override val eventType: CaptureEventType
    get() = CaptureEventType.STD_OUTPUT_CAPTURE_EVENT

  override fun sessionCreated(session: DebuggerSession?) {
    session
      ?: return

    LogCapture.getInstance(session.project).sessionCreated(session)
  }

  override fun sessionDetached(session: DebuggerSession?) {
    session
      ?: return

    LogCapture.getInstance(session.project).sessionDetached(session)
  }

  /**
   * Treated as a detach. LogCapture ignores sessions it has already removed, so a detach followed
   * by a removal ends the session only once.
   */
  override fun sessionRemoved(session: DebuggerSession?) {
    session
      ?: return

    LogCapture.getInstance(session.project).sessionDetached(session)
  }

  override fun consumeEvent(
    project: Project,
    session: DebuggerSession,
    suspendContext: SuspendContextImpl,
    stack: List<StackFrameItem?>?,
    eventContent: DataInputStream,
  ) {
    // When stdout capture is disabled, eventContent is left unread.
    if (LogCapture.isEnabledForStdout) {
      LogCapture.getInstance(project).consumeCapturedStdoutEvent(session, stack, eventContent)
    }
  }
}
