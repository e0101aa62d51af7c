// Stand-in for the host IDE's list scrolling; holds only what this project calls.
package com.intellij.ui;

import javax.swing.JList;

public final class ScrollingUtil {
  private ScrollingUtil() { }

  public static void ensureIndexIsVisible(JList<?> list, int index, int moveDirection) {
    list.ensureIndexIsVisible(index);
  }
}
