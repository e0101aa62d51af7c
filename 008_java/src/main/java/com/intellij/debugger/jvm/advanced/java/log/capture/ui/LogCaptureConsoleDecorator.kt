/*
 * Adds log capture to consoles only for debug runs while LogCapture is enabled. It unwraps the
 * console and needs a ConsoleViewImpl underneath; otherwise it logs a message and returns the
 * console as it is. An input filter is attached to the inner console. The result wraps the
 * original console and reads the inner editor through a lambda each time it needs it.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapture
import com.intellij.debugger.jvm.advanced.java.log.capture.unwrapConsole
import com.intellij.execution.Executor
import com.intellij.execution.application.JavaConsoleDecorator
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.fileLogger

internal class LogCaptureConsoleDecorator : JavaConsoleDecorator() {
  override fun decorateConsole(
    console: ConsoleView,
    runConfiguration: RunConfigurationBase<*>,
    executor: Executor,
  ): ConsoleView {
    if (executor !is DefaultDebugExecutor) {
      return console
    }

    if (!LogCapture.isEnabled) {
      return console
    }

    val unwrapped = console.unwrapConsole()
    val impl = unwrapped as? ConsoleViewImpl ?: run {
      fileLogger().info("LogCapture: cannot wrap non-ConsoleViewImpl instances, skipping decoration: $console")
      return console
    }

    val inputFilter = createInputFilter(impl.project, impl)
    impl.addInputFilter(inputFilter)
    return LogCapturingConsoleImpl(runConfiguration.project, console) { impl.editor }
  }
}
