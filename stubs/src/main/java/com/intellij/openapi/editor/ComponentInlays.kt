// Stand-in for the host IDE's component inlay function; holds only what this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

/**
 * A block inlay holding [component] at [offset]; null when the editor cannot show it.
 */
fun <T : JComponent> addComponentInlay(
  editor: Editor,
  offset: Int,
  properties: InlayProperties,
  component: T,
  alignment: ComponentInlayAlignment,
): Inlay<ComponentInlayRenderer<T>>? =
  (editor as? EditorImpl)?.addBlockInlay(offset, properties, ComponentInlayRenderer(component, alignment))
