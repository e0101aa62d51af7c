/*
 * Holds the fixed colors of the logpoint prompt box and its label. The field background is read
 * from the global scheme on every access, so it follows scheme changes.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.colors.EditorColorsManager
import java.awt.Color

internal object LogpointEditorColors {
  /**
   * The box takes the editor background, so it blends with [XLogpointEditorPanel].
   */
  val FIELD_BACKGROUND: Color get() = EditorColorsManager.getInstance().globalScheme.defaultBackground
  val FIELD_BORDER: Color = Color(0x9E9E9E)

  val LABEL_BACKGROUND: Color = Color(0xDFE1E5)
  val LABEL_FOREGROUND: Color = Color(0x6C707E)
  /**
   * The active pair is used while the label is active.
   */
  val LABEL_ACTIVE_BACKGROUND: Color = Color(0x3574F0)
  val LABEL_ACTIVE_FOREGROUND: Color = Color.WHITE
}
