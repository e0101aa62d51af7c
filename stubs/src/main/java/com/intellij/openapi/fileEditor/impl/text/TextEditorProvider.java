// Stand-in for the host IDE's text editor provider; holds only what this project calls.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Key;

/** One text file editor per editor, kept in the editor's user data. */
public class TextEditorProvider {
  private static final TextEditorProvider ourInstance = new TextEditorProvider();
  private static final Key<TextEditor> TEXT_EDITOR = Key.create("text.editor");

  public static TextEditorProvider getInstance() {
    return ourInstance;
  }

  public TextEditor getTextEditor(Editor editor) {
    synchronized (editor) {
      TextEditor textEditor = editor.getUserData(TEXT_EDITOR);
      if (textEditor == null) {
        textEditor = () -> editor;
        editor.putUserData(TEXT_EDITOR, textEditor);
      }
      return textEditor;
    }
  }
}
