// Stand-in for the host IDE's document utilities; holds only what this project calls.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

public final class DocumentUtil {
  private DocumentUtil() { }

  public static boolean isValidLine(int line, Document document) {
    return line >= 0 && line < document.getLineCount();
  }

  public static TextRange getLineTextRange(Document document, int line) {
    return new TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line));
  }
}
