package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.AdditionalCaptureConsoleInfoEncoding
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationInfoState
import com.intellij.execution.filters.InputFilter
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.isLineBreak

internal class ConsoleInputFilter(
  private val resources: LazyConsoleResources,
) : InputFilter, DumbAware {

  /**
   * Text chunks may end in the middle of a line.
   *
   * This buffer accumulates chunks until a line break completes the line;
   * it gets reset on each completed line.
   */
  private val pendingLine = StringBuilder()

  /**
   * Works in tandem with [pendingLine].
   */
  private var pendingNavigationInfoId: Long? = null

  /**
   * Whether the capturing console was empty when the previous chunk was filtered.
   *
   * A console that has just become empty is treated as cleared:
   * the navigation state and the pending line are reset.
   */
  private var consoleWasEmpty: Boolean = false

  override fun applyFilter(text: String, contentType: ConsoleViewContentType): List<Pair<String, ConsoleViewContentType>>? {
    if (text.isEmpty()) {
      return null
    }

    val navigationInfoState = resources.navigationInfoState
    val capturingConsole = resources.capturingConsole

    // A missing capturing console counts as non-empty, so it never triggers a reset.
    val isConsoleEmpty = capturingConsole?.let { it.getContentSize() == 0 } ?: false
    // Reset only on the transition to empty, not on every chunk while the console stays empty.
    if (isConsoleEmpty && !consoleWasEmpty) {
      // the console was cleared: drop the stale navigation state
      navigationInfoState?.clear()
      pendingNavigationInfoId = null
      pendingLine.clear()
    }

    consoleWasEmpty = isConsoleEmpty

    // Ordinary text is passed through unchanged (null) after being recorded.
    if (!AdditionalCaptureConsoleInfoEncoding.isEncodedMarker(text)) {
      consumeUserText(text, navigationInfoState)
      return null
    }

    // A marker chunk is removed from the output; only the user text before it, if any, is kept.
    val (navigationId, userPrefix) = AdditionalCaptureConsoleInfoEncoding.decodeNavigationId(text) ?: run {
      LOG.error("Unexpected navigation marker format")
      return null
    }

    return buildList {
      if (userPrefix != null) {
        consumeUserText(userPrefix, navigationInfoState)
        add(Pair(userPrefix, contentType))
      }

      // The id applies to the next completed line, so it is set after the prefix is consumed; a
      // prefix ending in a line break completes the earlier line without this id.
      pendingNavigationInfoId = navigationId
    }
  }

  private fun consumeUserText(
    text: String,
    navigationInfoState: NavigationInfoState?,
  ) {
    // Without navigation state nothing is buffered, so the pending line cannot grow.
    if (navigationInfoState == null) return

    pendingLine.append(text)

    // text is non-empty here: empty input returns early and a null prefix is skipped.
    val isCompletedLine = text.last().isLineBreak()
    if (!isCompletedLine) return

    val navId = pendingNavigationInfoId
    val line = pendingLine.toString()
    // navId may be null for a line with no preceding marker.
    navigationInfoState.registerInputLineOccurrence(line, navId)

    pendingNavigationInfoId = null
    pendingLine.clear()
  }
}
