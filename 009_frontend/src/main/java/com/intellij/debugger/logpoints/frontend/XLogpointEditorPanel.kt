package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.colors.EditorColorsManager
import javax.swing.JPanel

/**
 * Panel that updates its background color when the editor theme changes.
 * Syncs with the default editor scheme background color.
 */
internal class XLogpointEditorPanel : JPanel() {
  /**
   * Swing calls updateUI on look-and-feel changes, so the background is re-read from the current
   * global scheme each time.
   */
  override fun updateUI() {
    super.updateUI()
    // Sync with editor theme changes
    background = EditorColorsManager.getInstance().globalScheme.defaultBackground
  }
}
