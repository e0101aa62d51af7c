// Stand-in for the host IDE's editor caret; holds only what this project calls.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);
}
