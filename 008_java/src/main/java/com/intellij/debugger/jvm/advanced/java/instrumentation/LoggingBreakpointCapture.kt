/*
 * Keeps, for each debugger session, a map from instrumentation ids to breakpoints and turns
 * logging-breakpoint events from the agent data stream into printed breakpoint messages. A session
 * must be registered through sessionCreated first, otherwise breakpoint registration and incoming
 * events for it are dropped without effect. On construction the service adds a listener, bound to
 * its coroutine scope, that flushes batched agent data before any logging breakpoint prints.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.flushBatchedData
import com.intellij.debugger.jvm.advanced.java.readCapturedMessage
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointLogMessageListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.io.DataInputStream

@Service(Service.Level.PROJECT)
internal class LoggingBreakpointCapture(project: Project, scope: CoroutineScope) {
  companion object {
    @JvmStatic
    internal fun getInstance(project: Project): LoggingBreakpointCapture {
      return project.service()
    }
  }

  /**
   * Holds an entry for a session only between sessionCreated and sessionDetached.
   */
  private val bySession = mutableMapOf<DebuggerSession, SessionData>()

  init {
    // Batched agent data must reach the debugger before a logging breakpoint prints its message
    DebuggerManagerEx.getInstanceEx(project).breakpointManager.addLogMessageListener(
      scope,
      object : BreakpointLogMessageListener {
        override fun beforeLoggingBreakpoint(context: SuspendContextImpl) {
          flushBatchedData(context)
        }
      }
    )
  }

  internal fun addInstrumentedBreakpoint(breakpoint: Breakpoint<*>, session: DebuggerSession, instrumentationId: Int) {
    // Does nothing when the session has no entry.
    bySession[session]?.addBreakpoint(instrumentationId, breakpoint)
  }

  internal fun sessionCreated(session: DebuggerSession) {
    // A repeated creation keeps the existing data, so breakpoints already registered for the
    // session are not lost.
    if (bySession.containsKey(session)) return
    bySession[session] = SessionData()
  }

  internal fun sessionDetached(session: DebuggerSession) {
    bySession.remove(session)
  }

  internal fun consumeLoggingBreakpointEvent(
    session: DebuggerSession,
    suspendContext: SuspendContextImpl,
    frames: List<StackFrameItem?>?,
    eventContent: DataInputStream
  ) {
    // Events for unregistered sessions return here without reading anything from the stream.
    val sessionData = bySession[session] ?: return

    // The reads follow the payload layout: an int instrumentation id, then the captured message.
    val instrumentationId = eventContent.readInt()
    val message = eventContent.readCapturedMessage()
    val debugProcess = suspendContext.debugProcess

    // Null when no breakpoint was registered under this id; it is passed on as is.
    val breakpoint = sessionData.getBreakpoint(instrumentationId)
    Breakpoint.printLoggingBreakpointMessage(
      breakpoint,
      debugProcess,
      message + "\n",
      frames,
    )
  }

  private class SessionData {
    private val breakpoints = HashMap<Int, Breakpoint<*>>()

    fun addBreakpoint(instrumentationId: Int, breakpoint: Breakpoint<*>) {
      // A second registration under the same id replaces the earlier breakpoint.
      breakpoints[instrumentationId] = breakpoint
    }

    fun getBreakpoint(instrumentationId: Int): Breakpoint<*>? {
      return breakpoints[instrumentationId]
    }
  }
}
