// Stand-in for the host IDE's editor selection; holds only what this project calls.
package com.intellij.openapi.editor;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  void setSelection(int startOffset, int endOffset);

  boolean hasSelection();

  void removeSelection();
}
