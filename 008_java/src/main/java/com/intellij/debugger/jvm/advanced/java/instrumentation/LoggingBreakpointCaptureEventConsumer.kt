/*
 * Connects the agent capture-consumer callbacks for logging-breakpoint events to the project's
 * LoggingBreakpointCapture service. Lifecycle callbacks ignore null sessions and are forwarded,
 * with both detach and removal clearing the session's data. Each event goes on with its stack
 * frames and unread stream.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.CaptureEventType
import com.intellij.debugger.jvm.advanced.java.DebuggerAgentDataCaptureConsumer
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.project.Project
import java.io.DataInputStream

internal class LoggingBreakpointCaptureEventConsumer : DebuggerAgentDataCaptureConsumer {
  /**
   * Selects which capture events are routed to this consumer.
   */
  override val eventType: CaptureEventType
    get() = CaptureEventType.LOGGING_BREAKPOINT_CAPTURE_EVENT

  override fun sessionCreated(session: DebuggerSession?) {
    if (session == null) return
    LoggingBreakpointCapture.getInstance(session.project).sessionCreated(session)
  }

  override fun sessionDetached(session: DebuggerSession?) {
    if (session == null) return
    LoggingBreakpointCapture.getInstance(session.project).sessionDetached(session)
  }

  override fun sessionRemoved(session: DebuggerSession?) {
    if (session == null) return
    // Removal is handled the same as detach, and a second removal of an already removed session
    // changes nothing.
    LoggingBreakpointCapture.getInstance(session.project).sessionDetached(session)
  }

  override fun consumeEvent(
    project: Project,
    session: DebuggerSession,
    suspendContext: SuspendContextImpl,
    stack: List<StackFrameItem?>?,
    eventContent: DataInputStream
  ) {
    LoggingBreakpointCapture.getInstance(project)
      .consumeLoggingBreakpointEvent(session, suspendContext, stack, eventContent)
  }
}
