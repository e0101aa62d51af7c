package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

private const val WIDTH = 500
private const val VERTICAL_GAP = 8
private const val LEFT_GAP = 12
private const val RIGHT_GAP = 8
private const val ARC = 12
private const val OVERLAY_LABEL_HORIZONTAL_PADDING = 6
private const val OVERLAY_LABEL_VERTICAL_PADDING = 1
private const val EXPRESSION_HIGHLIGHTING_DEBOUNCE_MS = 200L
private const val EXPRESSION_CONTEXT_REBUILD_DEBOUNCE_MS = 200L

@ApiStatus.Internal
val LOGPOINT_EXPRESSION_EDITOR_KEY: Key<XLogpointEditor> = Key.create<XLogpointEditor>("LOGPOINT_EXPRESSION_EDITOR")

@ApiStatus.Internal
@VisibleForTesting
fun shouldRecreateInlayForBreakpointLine(document: Document, breakpointLine: Int, inlayOffset: Int?): Boolean {
  // The range check must come before getLineNumber, which needs a valid offset; an offset past the
  // text or on another line means the inlay no longer fits.
  return inlayOffset ==
         null || inlayOffset !in 0..document.textLength || document.getLineNumber(inlayOffset) != breakpointLine
}

@ApiStatus.Internal
@VisibleForTesting
fun clampedCaretTarget(document: Document, line: Int, column: Int): ClampedCaretTarget {
  // coerceAtLeast(0) keeps lastLine valid when lineCount is 0. Example: line 10, column 99 in a
  // three-line document whose last line is "abc" gives (2, 3).
  val lastLine = (document.lineCount - 1).coerceAtLeast(0)
  val clampedLine = line.coerceIn(0, lastLine)
  val lineLength = document.getLineEndOffset(clampedLine) - document.getLineStartOffset(clampedLine)
  val clampedColumn = column.coerceIn(0, lineLength)
  return ClampedCaretTarget(clampedLine, clampedColumn)
}

@ApiStatus.Internal
fun firstNonWhitespaceColumn(document: Document, line: Int): Int {
  // Out-of-range lines count as having no indentation.
  if (line < 0 || line >= document.lineCount) {
    return 0
  }

  val start = document.getLineStartOffset(line)
  val end = document.getLineEndOffset(line)
  val chars = document.charsSequence
  for (offset in start until end) {
    if (!chars[offset].isWhitespace()) {
      return offset - start
    }
  }
  // A blank or all-whitespace line returns its full length.
  return end - start
}
