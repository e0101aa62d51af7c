// Stand-in for the host IDE's named colours; holds only what this project calls.
package com.intellij.util.ui;

import java.awt.Color;

public final class NamedColorUtil {
  private NamedColorUtil() { }

  public static Color getInactiveTextColor() {
    return Color.GRAY;
  }
}
