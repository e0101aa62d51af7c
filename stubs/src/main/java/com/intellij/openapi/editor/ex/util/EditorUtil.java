// Stand-in for the host IDE's editor utilities; holds only what this project calls.
package com.intellij.openapi.editor.ex.util;

public final class EditorUtil {
  private static volatile boolean ourBreakPointsOnLineNumbers = true;

  private EditorUtil() { }

  /** The editor setting that draws breakpoints over the line numbers. */
  public static boolean isBreakPointsOnLineNumbers() {
    return ourBreakPointsOnLineNumbers;
  }

  public static void setBreakPointsOnLineNumbers(boolean value) {
    ourBreakPointsOnLineNumbers = value;
  }
}
