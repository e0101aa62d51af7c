/*
 * Draws the logpoint tag as a rounded pill behind its text, in a font sized from the editor's
 * scheme. setActive swaps in the active color pair and repaints.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.ui.JBUI
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JLabel

/**
 * The "Log" tag drawn over the top-left border of the prompt box; it turns active while the
 * expression has focus.
 */
internal class LogpointLabel(editor: EditorEx, text: String) : JLabel(text) {
  private var active = false

  init {
    val scheme = editor.colorsScheme
    // The font is two points below the editor size but never under 9; a size of 13 gives 11, and
    // 10 gives 9.
    font = Font(scheme.editorFontName, Font.PLAIN, (scheme.editorFontSize2D - 2f).coerceAtLeast(9f).toInt())
    border = JBUI.Borders.empty(OVERLAY_LABEL_VERTICAL_PADDING, OVERLAY_LABEL_HORIZONTAL_PADDING,
                                OVERLAY_LABEL_VERTICAL_PADDING, OVERLAY_LABEL_HORIZONTAL_PADDING)
    foreground = LogpointEditorColors.LABEL_FOREGROUND
  }

  fun setActive(isActive: Boolean) {
    active = isActive
    foreground = if (isActive) LogpointEditorColors.LABEL_ACTIVE_FOREGROUND else LogpointEditorColors.LABEL_FOREGROUND
    repaint()
  }

  override fun paintComponent(g: Graphics) {
    // Paints on a copy, so the antialiasing hint and fill color do not carry over to the text that
    // super paints. Corner arcs equal to the height give fully rounded ends.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = if (active) LogpointEditorColors.LABEL_ACTIVE_BACKGROUND else LogpointEditorColors.LABEL_BACKGROUND
    g2.fillRoundRect(0, 0, width, height, height, height)
    g2.dispose()
    super.paintComponent(g)
  }
}
