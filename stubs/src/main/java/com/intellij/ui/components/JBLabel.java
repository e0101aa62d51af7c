// Stand-in for the host IDE's label; holds only what this project calls.
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel(String text, UIUtil.ComponentStyle componentStyle) {
    super(text);
    if (componentStyle == UIUtil.ComponentStyle.SMALL) setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
  }
}
