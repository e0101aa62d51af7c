// Stand-in for the host IDE's editor action handler that writes; holds only what this project calls.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

public abstract class EditorWriteActionHandler extends EditorActionHandler {
  @Override
  public void execute(final Editor editor, final DataContext dataContext) {
    ApplicationManager.getApplication().runWriteAction(() -> executeWriteAction(editor, dataContext));
  }

  public abstract void executeWriteAction(Editor editor, DataContext dataContext);
}
