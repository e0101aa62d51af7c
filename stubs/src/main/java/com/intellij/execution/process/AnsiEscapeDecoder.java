// Stand-in for the host IDE's ANSI escape decoder; holds only what this project calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

/** Drops ANSI escape sequences (ESC [ ... letter) and hands on the plain chunks between them. */
public class AnsiEscapeDecoder {
  public void escapeText(String text, Key outputType, ColoredTextAcceptor acceptor) {
    StringBuilder chunk = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\u001B' && i + 1 < text.length() && text.charAt(i + 1) == '[') {
        if (chunk.length() > 0) acceptor.coloredTextAvailable(chunk.toString(), outputType);
        chunk.setLength(0);
        i += 2;
        while (i < text.length() && !Character.isLetter(text.charAt(i))) i++;
      }
      else {
        chunk.append(c);
      }
    }
    if (chunk.length() > 0) acceptor.coloredTextAvailable(chunk.toString(), outputType);
  }

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(String text, Key attributes);
  }
}
