// Stand-in for the host IDE's editor action; holds only what this project calls.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;

public abstract class EditorAction {
  private final EditorActionHandler handler;

  protected EditorAction(EditorActionHandler handler) {
    this.handler = handler;
  }

  public final EditorActionHandler getHandler() {
    return handler;
  }

  /**
   * Always enables the action; the IDE's version enables it only when the handler's isEnabled
   * allows.
   */
  public void update(Editor editor, Presentation presentation, DataContext dataContext) {
    presentation.setEnabled(true);
  }

  public final void actionPerformed(Editor editor, DataContext dataContext) {
    handler.execute(editor, dataContext);
  }
}
