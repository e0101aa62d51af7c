/*
 * Finds the log-capturing decorator and the innermost ConsoleView inside a console that may be
 * wrapped by build, test-output or delegating views.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.build.BuildView
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewWithDelegate
import com.intellij.execution.ui.ExecutionConsole

internal interface LogCapturingConsole {
  /**
   * Supplies the event channel that SessionData drains and the replay target for processed events.
   */
  val handlerWrapper: DebuggerProcessHandlerWrapper

  fun getContentSize(): Int

  fun showStackTrace(frames: List<XStackFrame>, selectedIndex: Int = 0)

  fun hideStackTrace()
}

internal fun ExecutionConsole.unwrapLogCapturingConsole(): LogCapturingConsole? {
  // Returns the first decorator found, starting from the outermost console.
  return unwrapConsoles().filterIsInstance<LogCapturingConsole>().firstOrNull()
}

// Walks from this console through its wrapped delegates, innermost last.
private fun ExecutionConsole.unwrapConsoles(): Sequence<ConsoleView> {
  // A receiver that is not a ConsoleView gives an empty sequence, and a BuildView whose inner view
  // is not a ConsoleView ends the walk.
  return generateSequence(this as? ConsoleView) { console ->
    when (console) {
      is BuildView -> console.consoleView as? ConsoleView
      is BaseTestsOutputConsoleView -> console.console
      is ConsoleViewWithDelegate -> console.delegate
      else -> null
    }
  }
}

/**
 * Null only when the receiver is not a ConsoleView.
 */
internal fun ExecutionConsole.unwrapConsole(): ConsoleView? {
  return unwrapConsoles().lastOrNull()
}

internal fun ConsoleView.unwrapConsole(): ConsoleView {
  // The receiver is a ConsoleView, so the sequence is never empty and last() cannot throw.
  return unwrapConsoles().last()
}
