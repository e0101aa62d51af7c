/*
 * Paints a toolbar-sized button whose text runs vertically. It lays out the icon and the text in a
 * view rectangle whose width and height are swapped, fills the background, and then rotates the
 * graphics a quarter turn to draw the clipped text. The three rectangles are reused fields that
 * are reset on every paint.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.SwingConstants.CENTER
import javax.swing.SwingConstants.LEFT
import javax.swing.SwingConstants.TRAILING
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.basic.BasicButtonUI
import javax.swing.plaf.basic.BasicGraphicsUtils
import kotlin.math.PI

/**
 * Expects ExpandEventContentButton as its component; update casts to it.
 */
internal class MyEventContentButtonUI : BasicButtonUI() {
  /**
   * Reused across paints; getInsets fills this instance in place of allocating a new one.
   */
  private var insets: Insets = JBInsets.emptyInsets()

  private val myIconRect: Rectangle = Rectangle()
  private val myTextRect: Rectangle = Rectangle()
  private val myViewRect: Rectangle = Rectangle()

  /**
   * Minimum, maximum and preferred sizes are all the default toolbar button size, so layouts
   * cannot stretch or shrink the button.
   */
  override fun getMinimumSize(c: JComponent): Dimension = getPreferredSize(c)
  override fun getMaximumSize(c: JComponent): Dimension = getPreferredSize(c)
  override fun getPreferredSize(c: JComponent): Dimension = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE

  override fun update(g: Graphics, c: JComponent) {
    val button = c as ExpandEventContentButton
    val text = button.text
    val icon = if (button.isEnabled) button.icon else button.disabledIcon
    // A button with no icon and no text paints nothing, not even its background.
    if (icon == null && text == null) {
      return
    }
    val fm = button.getFontMetrics(button.font)
    insets = button.getInsets(insets)
    myViewRect.x = insets.left
    myViewRect.y = insets.top
    // Width and height are swapped because the text is later drawn after a 90 degree rotation, so
    // the label is laid out along the button's height.
    myViewRect.height = button.width - (insets.left + insets.right)
    myViewRect.width = button.height - (insets.top + insets.bottom)
    // The icon and text rectangles are outputs of layoutCompoundLabel and are zeroed so values
    // from the previous paint do not carry over.
    myIconRect.width = 0
    myIconRect.height = 0
    myIconRect.x = 0
    myIconRect.y = 0
    myTextRect.width = 0
    myTextRect.height = 0
    myTextRect.x = 0
    myTextRect.y = 0
    // Returns the text cut to fit the view rectangle, for example ending in an ellipsis when the
    // button is too short.
    val clippedText =
      SwingUtilities.layoutCompoundLabel(button, fm, text, icon, CENTER, LEFT, CENTER, TRAILING, myViewRect, myIconRect, myTextRect, if (text == null) 0 else button.iconTextGap)
    // A copy of the graphics is used because the rotation and translation below must not reach the
    // caller's context.
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
      val model = button.getModel()
      // Both rectangles move left by 2 scaled pixels, a nudge that applies to the rotated text
      // position.
      myIconRect.x -= JBUIScale.scale(2)
      myTextRect.x -= JBUIScale.scale(2)
      // Rollover or press switches to the hover color, otherwise the button's own background fills
      // its whole bounds.
      g2.color = if (model.isRollover || model.isPressed) HOVER_BACKGROUND_COLOR else button.background
      g2.fillRect(0, 0, button.width, button.height)
      if (icon != null) {
        icon.paintIcon(button, g2, myIconRect.y, JBUIScale.scale(2 * button.iconTextGap))
      }
      // Draw the (possibly clipped) text.
      g2.rotate(PI / 2)
      // After the rotation, this shifts the origin by the icon width and back by the button width
      // so the text lands inside the button.
      g2.translate(myIconRect.width, -button.width)
      UISettings.setupAntialiasing(g2)
      if (text != null) {
        if (model.isEnabled) {
          g2.color = button.foreground
        }
        else {
          g2.color = UIManager.getColor("Button.disabledText")
        }
        // The baseline is the text rectangle's top plus the font ascent, and index 0 underlines
        // the first character when drawn as a mnemonic.
        BasicGraphicsUtils.drawString(g2, clippedText, 0, myTextRect.x, myTextRect.y + fm.ascent)
      }
    }
    finally {
      g2.dispose()
    }
  }

  companion object {
    /**
     * Uses the theme key when the theme defines it, falling back to 40-alpha grays for light and
     * dark themes.
     */
    private val HOVER_BACKGROUND_COLOR: Color =
      JBColor.namedColor("ToolWindow.Button.hoverBackground", JBColor(Gray.x55.withAlpha(40),  Gray.x0F.withAlpha(40)))
  }
}
