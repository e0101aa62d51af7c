// Stand-in for the host IDE's caret; holds only what this project calls.
package com.intellij.openapi.editor;

public interface Caret {
  int getOffset();

  void moveToOffset(int offset);

  LogicalPosition getLogicalPosition();

  void moveToLogicalPosition(LogicalPosition position);
}
