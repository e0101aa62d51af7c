/*
 * Extension point through which plugins receive captured agent events: each consumer declares one
 * event type and gets the stack, possibly null, plus a stream over that event's content, while
 * also hearing session lifecycle calls as a debugger manager listener.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerManagerListener
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import java.io.DataInputStream

interface DebuggerAgentDataCaptureConsumer : DebuggerManagerListener {
  val eventType: CaptureEventType
  fun consumeEvent(
    project: Project,
    session: DebuggerSession,
    suspendContext: SuspendContextImpl,
    stack: List<StackFrameItem?>?,
    eventContent: DataInputStream
  )

  companion object {
    val EP_NAME: ExtensionPointName<DebuggerAgentDataCaptureConsumer> =
      ExtensionPointName.create("com.intellij.debugger.jvmAgentDataCaptureConsumer")
  }
}
