package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.xdebugger.frame.XStackFrame

interface LogCapturingConsole {
  val handlerWrapper: DebuggerProcessHandlerWrapper

  val contentSize: Int

  /**
   * With no selectedIndex given, the first frame is selected.
   */
  fun showStackTrace(frames: List<XStackFrame>, selectedIndex: Int = 0)

  fun hideStackTrace()
}
