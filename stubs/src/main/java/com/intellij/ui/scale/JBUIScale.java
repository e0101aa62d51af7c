// Stand-in for the host IDE's UI scale (scale 1 here); holds only what this project calls.
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() { }

  public static int scale(int i) {
    return i;
  }
}
