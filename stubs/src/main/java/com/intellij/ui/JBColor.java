// Stand-in for the host IDE's theme colour; holds only what this project calls.
package com.intellij.ui;

import java.awt.Color;

/** The light variant is used here. */
public class JBColor extends Color {
  public JBColor(Color regular, Color dark) {
    super(regular.getRed(), regular.getGreen(), regular.getBlue(), regular.getAlpha());
  }

  public static Color namedColor(String propertyName, Color defaultColor) {
    Color color = javax.swing.UIManager.getColor(propertyName);
    return color != null ? color : defaultColor;
  }

  public static Color border() {
    return Color.LIGHT_GRAY;
  }
}
