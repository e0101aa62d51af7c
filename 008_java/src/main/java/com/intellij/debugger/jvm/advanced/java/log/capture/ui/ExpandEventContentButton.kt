/*
 * A borderless, rollover-enabled Swing button with text and an icon. On each UI update it installs
 * MyEventContentButtonUI, turns off opacity and uses the small label font.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.Icon
import javax.swing.JButton

internal class ExpandEventContentButton(
  text: String,
  icon: Icon,
) : JButton(text, icon) {

  init {
    isRolloverEnabled = true
    border = JBUI.Borders.empty()
  }

  override fun updateUI() {
    setUI(MyEventContentButtonUI())
    setOpaque(false)
    setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL))
  }

}
