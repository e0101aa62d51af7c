// Stand-in for the host IDE's border-layout panel; holds only what this project calls.
package com.intellij.util.ui.components;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import javax.swing.border.Border;

public class BorderLayoutPanel extends JPanel {
  private int myPreferredWidth = -1;

  public BorderLayoutPanel() {
    super(new BorderLayout());
  }

  public BorderLayoutPanel addToCenter(Component component) {
    add(component, BorderLayout.CENTER);
    return this;
  }

  public BorderLayoutPanel addToTop(Component component) {
    add(component, BorderLayout.NORTH);
    return this;
  }

  public BorderLayoutPanel withBorder(Border border) {
    setBorder(border);
    return this;
  }

  public BorderLayoutPanel andTransparent() {
    setOpaque(false);
    return this;
  }

  /** The preferred width stays at this; the height follows the content. */
  public BorderLayoutPanel withPreferredWidth(int width) {
    myPreferredWidth = width;
    return this;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return myPreferredWidth < 0 ? size : new Dimension(myPreferredWidth, size.height);
  }

  public BorderLayoutPanel addToRight(Component component) {
    add(component, BorderLayout.EAST);
    return this;
  }
}
