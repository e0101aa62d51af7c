/*
 * Handles clicks on console hyperlinks that carry navigation info from captured logs. Each click
 * is first recorded for statistics and then dispatched on the kind of info: a breakpoint hit or a
 * captured stack trace. Stack traces with more than one frame are shown in the console's side
 * panel through a later UI event, together with editor navigation, while single frames hide the
 * panel and navigate straight away. For captured traces, selectFrameToNavigate picks which frame
 * is selected and opened.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointConsoleNavigationHandler
import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.CapturedStackTraceNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationStatisticsCollector
import com.intellij.debugger.jvm.advanced.java.log.capture.NoNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.XDebuggerUtilImpl

internal class NavigationHyperlinkInfo(
  private val capturingConsole: LogCapturingConsole,
  private val info: NavigationInfo,
) : HyperlinkInfo {
  override fun navigate(project: Project) {
    NavigationStatisticsCollector.logNavigableLineClicked(project, info.outputKind)

    // Links are expected never to carry NoNavigationInfo; clicking one throws
    // IllegalStateException.
    when (info) {
      is BreakpointNavigationInfo -> {
        navigateBreakpointInfo(project, info)
      }

      is CapturedStackTraceNavigationInfo -> {
        navigateCapturedStackTrace(project, info.stackTrace.frames)
      }

      NoNavigationInfo -> {
        @Suppress("UNUSED")
        error("Should not happen")
      }
    }
  }

  /**
   * The custom handler gets the first chance; the source position is opened only when it returns
   * false. For example, a trace of 1 frame hides the panel and navigates at once, while 3 frames
   * open the panel with frame 0 selected.
   */
  private fun navigateBreakpointInfo(project: Project, info: BreakpointNavigationInfo) {
    val navigatedByCustomHandler = BreakpointConsoleNavigationHandler.navigate(project, info.breakpoint)
    val stackTrace = info.stackTrace
    if (stackTrace != null && stackTrace.frames.size > 1) {
      // Deferred with invokeLater, so showing the panel and navigating run together in a later UI
      // event.
      ApplicationManager.getApplication().invokeLater {
        capturingConsole.showStackTrace(stackTrace.frames, 0)
        if (!navigatedByCustomHandler) {
          XDebuggerUtilImpl.createNavigatable(project, info.position).navigate(true)
        }
      }
    } else {
      capturingConsole.hideStackTrace()
      if (!navigatedByCustomHandler) {
        XDebuggerUtilImpl.createNavigatable(project, info.position).navigate(true)
      }
    }
  }

  /**
   * Requires at least one frame. A single frame needs no panel, so it is hidden and that frame is
   * opened directly.
   */
  private fun navigateCapturedStackTrace(project: Project, frames: List<OfflineStackFrame>) {
    assert(frames.isNotEmpty())
    if (frames.size == 1) {
      capturingConsole.hideStackTrace()
      navigateToFrame(project, frames[0])
    } else {
      val selectedFrame = selectFrameToNavigate(frames)
      ApplicationManager.getApplication().invokeLater {
        capturingConsole.showStackTrace(frames, selectedFrame)
        navigateToFrame(project, frames[selectedFrame])
      }
    }
  }

  /**
   * Frames without a source position are only logged as a warning, so the click opens nothing in
   * the editor.
   */
  private fun navigateToFrame(project: Project, frame: OfflineStackFrame) {
    val frameSourcePosition = frame.sourcePosition
    if (frameSourcePosition == null) {
      LOG.warn("Unable to navigate using frame: $frame")
      return
    }
    XDebuggerUtilImpl.createNavigatable(project, frameSourcePosition).navigate(true)
  }

  /**
   * For example, with frames [logger impl, logger impl, user code] and no string literals it
   * returns 2; if frame 1 has a literal it returns 1; if every frame is implementation code and
   * none has a literal it returns 0.
   */
  private fun selectFrameToNavigate(frames: List<OfflineStackFrame>): Int {
    assert(frames.isNotEmpty())

    // First, prefer the frame whose source line has a string literal
    val frameWithStringLiteral = frames.indexOfFirst { it.hasStringLiteralOnSourceLine() }
    if (frameWithStringLiteral >= 0) {
      return frameWithStringLiteral
    }

    // Next, consider the first user's code frame
    val userFrame = frames.indexOfFirst { !it.isOutputImplementationFrame() }
    if (userFrame >= 0) {
      return userFrame
    }

    // Finally, navigate to the first implementation frame
    return 0
  }
}
