// Stand-in for the host IDE's line-break check; holds only what this project calls.
package com.intellij.openapi.util.text;

public final class StringUtilKmp {
  private StringUtilKmp() { }

  public static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r';
  }
}
