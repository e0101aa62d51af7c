// Stand-in for the host IDE's editor action handler; holds only what this project calls.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  public void execute(Editor editor, DataContext dataContext) {
    execute(editor, null, dataContext);
  }

  public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
    return isEnabledForCaret(editor, caret == null ? editor.getCaretModel().getPrimaryCaret() : caret, dataContext);
  }

  public final void execute(Editor editor, Caret caret, DataContext dataContext) {
    doExecute(editor, caret, dataContext);
  }

  protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
    return true;
  }

  /**
   * Throws unless overridden; the IDE's default instead calls execute(Editor, DataContext), which
   * a subclass may override.
   */
  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    throw new UnsupportedOperationException(getClass().getName());
  }
}
