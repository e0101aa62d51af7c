// Stand-in for the host IDE's text document; holds only what this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface Document {
  String getText();

  default String getText(TextRange range) {
    return range.substring(getText());
  }

  void replaceString(int startOffset, int endOffset, CharSequence text);

  int getLineCount();

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);
}
