// Stand-in for the host IDE's character sequence utilities; holds only what this project calls.
package com.intellij.util.text;

public final class CharArrayUtil {
  private CharArrayUtil() { }

  /** The first offset from startOffset whose character is not one of chars, or the length. */
  public static int shiftForward(CharSequence buffer, int startOffset, String chars) {
    int offset = startOffset;
    while (offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) >= 0) offset++;
    return offset;
  }
}
