package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.OfflineStack
import com.intellij.debugger.jvm.advanced.java.StackInterner
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly

private fun resolveOfflineStack(frames: List<StackFrameItem>): OfflineStack {
  return StackInterner.forCurrentVm().resolveOfflineStack(frames)
}

@TestOnly
fun findCapturedNavigationInfoCount(project: Project, session: DebuggerSession): Int? {
  return LogCapture.getInstance(project)
    .findSessionDataBySession(session)
    ?.navigationInfoStorage
    ?.uniqueNavigationInfoCount
}

@TestOnly
fun getMatchingCounter(session: DebuggerSession): MessageMatchingCounter? {
  return LogCapture.getInstance(session.project)
    .findSessionDataBySession(session)
    ?.counter
}
