// Stand-in for the host IDE's string utilities; holds only what this project calls.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The stub's offsetToLineNumber gives the count of line breaks before the end for an offset past
 * the end of the text, where the IDE's StringUtil returns -1.
 */
public final class StringUtil {
  private StringUtil() { }

  public static String capitalize(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static boolean startsWithWhitespace(String text) {
    return !text.isEmpty() && Character.isWhitespace(text.charAt(0));
  }

  public static String getShortName(String fqName) {
    return fqName.substring(fqName.lastIndexOf('.') + 1);
  }

  public static String getPackageName(String fqName) {
    int dot = fqName.lastIndexOf('.');
    return dot < 0 ? "" : fqName.substring(0, dot);
  }

  /** Splits after each \n, \r or \r\n, keeping the separators: "a\nb" gives ["a\n", "b"]. */
  public static String[] splitByLinesKeepSeparators(String text) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
      if (c == '\n' || c == '\r') {
        lines.add(text.substring(start, i + 1));
        start = i + 1;
      }
    }
    if (start < text.length()) lines.add(text.substring(start));
    return lines.toArray(new String[0]);
  }

  public static int offsetToLineNumber(CharSequence text, int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }
}
