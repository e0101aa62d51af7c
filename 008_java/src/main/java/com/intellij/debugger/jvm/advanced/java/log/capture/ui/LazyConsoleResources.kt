/*
 * Finds the log capture session data for a console at most once, on the first read of either
 * property, and keeps it for later reads. The lazy delegate also keeps a null result, so a console
 * with no session is looked up once. Both properties return null when no session data was found.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapture
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationInfoState
import com.intellij.debugger.jvm.advanced.java.log.capture.unwrapConsole
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** Obtains console resources lazily and reuses them.*/
internal class LazyConsoleResources(private val project: Project, private val consoleView: ConsoleView) {
  private val data: LogCapture.SessionData? by lazy {
    LogCapture.getInstance(project).findSessionData(consoleView.unwrapConsole())
  }

  val navigationInfoState: NavigationInfoState?
    get() = data?.navigationInfoState

  val capturingConsole: LogCapturingConsole?
    get() = data?.capturingConsole
}
