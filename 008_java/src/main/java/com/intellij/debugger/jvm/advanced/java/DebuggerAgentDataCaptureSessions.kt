/*
 * Keeps one capture data object per debugger session within a project, which is created once,
 * looked up by session and dropped on removal.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
internal class DebuggerAgentDataCaptureSessions {
  private val captureDataBySession = mutableMapOf<DebuggerSession, CaptureSessionData>()

  fun createSessionData(session: DebuggerSession): CaptureSessionData? {
    // Returns null when the session already has data, so existing data is never replaced and
    // callers can tell whether they created it.
    if (session in captureDataBySession) return null
    return CaptureSessionData().also { captureDataBySession[session] = it }
  }

  fun findSessionData(session: DebuggerSession): CaptureSessionData? {
    return captureDataBySession[session]
  }

  fun removeSessionData(session: DebuggerSession) {
    captureDataBySession.remove(session)
  }

  companion object {
    fun getInstance(project: Project): DebuggerAgentDataCaptureSessions = project.service<DebuggerAgentDataCaptureSessions>()
  }
}
