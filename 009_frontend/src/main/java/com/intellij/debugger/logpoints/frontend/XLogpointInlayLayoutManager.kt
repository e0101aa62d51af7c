package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.xdebugger.XSourcePosition

import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.StateFlow

/**
 * Layout manager that sizes the inlay content to fit within the available editor space.
 * 
 * The content width is limited by:
 * - WIDTH (500px) as the maximum
 * - Available space from the x-offset position to the editor's right edge (accounting for gutter and scrollbar)
 * - MIN_WIDTH (200px) as the minimum
 */
class XLogpointInlayLayoutManager(private val editor: EditorEx, private val content: java.awt.Component, private val sourcePosition: StateFlow<XSourcePosition>) : LayoutManager {
  companion object {
    private const val WIDTH = 500
    private const val MIN_WIDTH = 200
  }

  override fun addLayoutComponent(name: String?, comp: java.awt.Component?) {
    // Not needed
  }

  override fun removeLayoutComponent(comp: java.awt.Component?) {
    // Not needed
  }

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val xOffset = this.xOffsetPosition
    val contentPrefSize = content.preferredSize

    // Calculate available width
    val desiredWidth = JBUIScale.scale(WIDTH)
    val availableWidth = calculateAvailableWidth()

    // Clamp width between MIN_WIDTH and available/desired width
    val actualWidth = min(desiredWidth, availableWidth)
      .coerceIn(JBUIScale.scale(MIN_WIDTH), desiredWidth)

    // Height follows the content's preferred size, not the parent's height.
    content.setBounds(
      insets.left + xOffset,
      insets.top,
      actualWidth,
      contentPrefSize.height
    )
  }

  private val xOffsetPosition: Int
    get() {
      val document = editor.document
      val line = sourcePosition.value.line
      // A line outside the document gives an offset of 0, the left edge.
      if (line >= 0 && line < document.lineCount) {
        val lineStartOffset = document.getLineStartOffset(line)
        val lineEndOffset = document.getLineEndOffset(line)
        val lineText: CharSequence = document.charsSequence.subSequence(lineStartOffset, lineEndOffset)
        var firstNonWhitespace = lineStartOffset
        for (i in 0..<lineText.length) {
          val c = lineText.get(i)
          if (c != ' ' && c != '\t') {
            firstNonWhitespace = lineStartOffset + i
            break
          }
          // A line made only of spaces or tabs puts the offset at the line end. An empty line
          // skips the loop and keeps the line start.
          if (i == lineText.length - 1) {
            firstNonWhitespace = lineStartOffset + lineText.length
          }
        }

        // Editor x coordinate of the first non-blank character, so the inlay lines up with the
        // code.
        return editor.offsetToXY(firstNonWhitespace).x
      }
      return 0
    }

  override fun preferredLayoutSize(parent: Container): Dimension {
    // Width is always the full scaled WIDTH; the narrowing to the space left happens only in
    // layoutContainer. Height adds 8 scaled pixels of padding.
    val height = content.getPreferredSize().height + JBUI.scale(8)
    return Dimension(JBUIScale.scale(WIDTH), height)
  }

  override fun minimumLayoutSize(parent: Container): Dimension {
    return Dimension(JBUIScale.scale(MIN_WIDTH), content.getPreferredSize().height + JBUI.scale(8))
  }

  /**
   * Calculates the available width from the x-offset to the editor's right edge.
   * Takes into account the gutter width and scrollbar width.
   */
  private fun calculateAvailableWidth(): Int {
    val xOffset = this.xOffsetPosition
    val gutter = editor.gutter
    val gutterWidth = if (gutter is EditorGutterComponentEx) gutter.width else 0
    val scrollbarWidth = editor.scrollPane.verticalScrollBar.width

    // Calculate the space from xOffset to the right edge, minus gutter, scrollbar, and some padding
    val availableWidth = editor.component.width - gutterWidth - xOffset - scrollbarWidth - JBUI.scale(8)
    // Floored at the scaled MIN_WIDTH, so the clamp in layoutContainer never sees a negative
    // width. At scale 1, a 900 px component with a 60 px gutter, x-offset 400 and a 15 px
    // scrollbar leaves 900-60-400-15-8 = 417.
    return max(availableWidth, JBUIScale.scale(MIN_WIDTH))
  }
}
