// Stand-in for the host IDE's editor action handler; holds only what this project calls.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  public abstract void execute(Editor editor, DataContext dataContext);
}
