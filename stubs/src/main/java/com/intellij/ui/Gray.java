// Stand-in for the host IDE's grey shades; holds only what this project calls.
package com.intellij.ui;

import java.awt.Color;

public class Gray extends Color {
  public static final Gray x0F = new Gray(0x0F);
  public static final Gray x55 = new Gray(0x55);

  private Gray(int level) {
    super(level, level, level);
  }

  public Color withAlpha(int alpha) {
    return new Color(getRed(), getGreen(), getBlue(), alpha);
  }
}
