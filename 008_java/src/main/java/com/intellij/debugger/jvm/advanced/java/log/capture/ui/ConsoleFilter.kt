/*
 * Turns console lines that have recorded navigation info into hyperlinks, one line per call.
 * Navigation state and the capturing console come from shared LazyConsoleResources, and a missing
 * piece or an unmatched line yields null. A line starting at offset zero means the whole console
 * is being rehighlighted, so earlier occurrence offsets are cleared before the lookup. The
 * registry-driven UI kind chooses the link range and whether hovering shows an effect.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapture
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.text.isLineBreak

internal class ConsoleFilter(
  private val resources: LazyConsoleResources,
) : Filter, DumbAware { // line-wise

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val navigationInfoState = resources.navigationInfoState ?: return null

    // should not be more than one line at a time:
    LOG.assertTrue(line.count(Char::isLineBreak) <= 1)

    // entireLength counts the text up to and including this line, so 50 minus a 12-character line
    // gives a start offset of 38.
    val lineStartOffs = entireLength - line.length

    if (lineStartOffs == 0) {
      // the first line of the console: the whole console is being rehighlighted
      navigationInfoState.clearOccurrencesOffsetsOnConsoleRehighlight()
    }

    val info = navigationInfoState.findNavigationInfoForNextOccurrence(line, lineStartOffs) ?: return null
    val linkedConsole = resources.capturingConsole ?: return null
    val hyperlinkInfo = NavigationHyperlinkInfo(linkedConsole, info)

    val uiKind = getUiKind()
    val highlightMinimal = uiKind == UiKind.MINIMAL

    val (startOffs, endOffs) = computeLinkRange(line, lineStartOffs, highlightMinimal)
                               ?: return null

    val linkTextAttributes = if (LogCapture.alwaysHighlightLinksForDebug) DEFAULT_HOVER_TEXT_ATTRS else EMPTY_TEXT_ATTRS
    // INVISIBLE gets empty hover attributes, so hovering shows no effect; other kinds show the
    // dotted underline.
    val hoverTextAttributes = if (uiKind == UiKind.INVISIBLE) EMPTY_TEXT_ATTRS else DEFAULT_HOVER_TEXT_ATTRS

    val item = Filter.ResultItem(
      /* highlightStartOffset = */ startOffs,
      /* highlightEndOffset = */ endOffs,
      /* hyperlinkInfo = */ hyperlinkInfo,
      /* highlightAttributes = */ linkTextAttributes,
      /* followedHyperlinkAttributes = */ hoverTextAttributes,
      /* hoverHyperlinkAttributes = */ hoverTextAttributes,
    )

    item.setInvisibleLink(getPopupNavigationLinkEnabled())

    return Filter.Result(listOf(item))
  }

  private fun computeLinkRange(fullLine: String, startOffset: Int, isMinimal: Boolean): Pair<Int, Int>? {
    val line = fullLine.trimEnd(Char::isLineBreak)

    if (line.isBlank()) return null

    if (isMinimal) {
      // A start of 100 with "ab\n" gives 100 to 102; longer lines are capped at 100 to 103.
      return startOffset to (startOffset + minOf(line.length, 3))
    }

    val firstNonWhitespaceOffsetFromLineStart = line.indexOfFirst { !it.isWhitespace() }
    val lastNonWhitespaceOffsetFromLineStart = line.indexOfLast { !it.isWhitespace() }

    assert(firstNonWhitespaceOffsetFromLineStart >= 0 && lastNonWhitespaceOffsetFromLineStart >= 0) {
      "line is not blank, it was checked earlier"
    }

    // The end is exclusive: a start of 10 with "  foo  " gives 12 to 15.
    return (startOffset + firstNonWhitespaceOffsetFromLineStart) to (startOffset + lastNonWhitespaceOffsetFromLineStart + 1)
  }
}
