// Stand-in for the host IDE's editor caret model; holds only what this project calls.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  LogicalPosition getLogicalPosition();

  void moveToLogicalPosition(LogicalPosition position);

  int getCaretCount();

  Caret getPrimaryCaret();
}
