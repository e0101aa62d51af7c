// Stand-in for the host IDE's rounded shadow border; holds only what this project calls.
package com.intellij.ui;

import javax.swing.border.Border;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/** A rounded filled box with a line around it and a soft shadow in the insets. */
public class ShadowJava2DBorder implements Border {
  private static final int SHADOW = 3;
  private final int myArc;
  private final Color myBackground;
  private final Color myBorderColor;

  public ShadowJava2DBorder(int arc, Color background, Color borderColor) {
    myArc = arc;
    myBackground = background;
    myBorderColor = borderColor;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    for (int i = SHADOW; i > 0; i--) {
      g2.setColor(new Color(0, 0, 0, 12 * (SHADOW - i + 1)));
      g2.fillRoundRect(x + SHADOW - i, y + SHADOW - i + 1, width - 2 * (SHADOW - i), height - 2 * (SHADOW - i), myArc + i, myArc + i);
    }
    g2.setColor(myBackground);
    g2.fillRoundRect(x + SHADOW, y + SHADOW, width - 2 * SHADOW - 1, height - 2 * SHADOW - 1, myArc, myArc);
    g2.setColor(myBorderColor);
    g2.drawRoundRect(x + SHADOW, y + SHADOW, width - 2 * SHADOW - 1, height - 2 * SHADOW - 1, myArc, myArc);
    g2.dispose();
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(SHADOW, SHADOW, SHADOW, SHADOW);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }
}
