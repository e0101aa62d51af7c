// Stand-in for the host IDE's UI helpers; holds only what this project calls.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
  private JBUI() { }

  public static int scale(int i) {
    return JBUIScale.scale(i);
  }

  public static final class Borders {
    public static Border empty() {
      return new EmptyBorder(0, 0, 0, 0);
    }

    public static Border empty(int top, int left, int bottom, int right) {
      return new EmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
    }

    public static Border emptyLeft(int offset) {
      // The offset stays unscaled here; the host's emptyLeft scales it.
      return new EmptyBorder(0, offset, 0, 0);
    }
  }
}
