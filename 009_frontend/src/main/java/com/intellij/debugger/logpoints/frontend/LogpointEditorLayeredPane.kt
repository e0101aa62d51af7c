package com.intellij.debugger.logpoints.frontend

import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * Holds the prompt box with the label laid over its top border. The box starts half a label
 * below the top, so the label straddles the border.
 */
internal class LogpointEditorLayeredPane(
  private val content: JComponent,
  private val label: LogpointLabel,
) : JLayeredPane() {
  init {
    setLayer(label, PALETTE_LAYER)
    add(content)
    add(label)
  }

  private val labelOverlap: Int get() = label.preferredSize.height / 2

  override fun getPreferredSize(): Dimension = content.preferredSize.let { Dimension(it.width, it.height + labelOverlap) }

  override fun getMinimumSize(): Dimension = content.minimumSize.let { Dimension(it.width, it.height + labelOverlap) }

  override fun doLayout() {
    val overlap = labelOverlap
    content.setBounds(0, overlap, width, height - overlap)
    val labelSize = label.preferredSize
    label.setBounds(JBUI.scale(LEFT_GAP), 0, labelSize.width, labelSize.height)
  }
}
