// Stand-in for the host IDE's text document; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

public class DocumentImpl implements Document {
  private final StringBuilder text;

  public DocumentImpl(CharSequence text) {
    this.text = new StringBuilder(text);
  }

  @Override
  public String getText() {
    return text.toString();
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
  }

  @Override
  public int getLineCount() {
    int count = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') count++;
    }
    return count;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) offset = text.indexOf("\n", offset) + 1;
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }
}
