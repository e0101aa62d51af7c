// Stand-in for the host IDE's editor factory event; holds only what this project calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

import java.util.EventObject;

public class EditorFactoryEvent extends EventObject {
  private final Editor myEditor;

  public EditorFactoryEvent(EditorFactory factory, Editor editor) {
    super(factory);
    myEditor = editor;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
