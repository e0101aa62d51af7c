// Stand-in for the host IDE's string helpers; holds only what this project calls.
package com.intellij.openapi.util.text;

public class StringUtil {
  public static String capitalize(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
