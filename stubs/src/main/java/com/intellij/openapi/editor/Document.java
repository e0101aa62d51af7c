// Stand-in for the host IDE's text document; holds only what this project calls.
package com.intellij.openapi.editor;

public interface Document {
  String getText();

  void replaceString(int startOffset, int endOffset, CharSequence text);
}
