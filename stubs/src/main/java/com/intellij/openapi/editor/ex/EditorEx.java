// Stand-in for the host IDE's extended editor; holds only what this project calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;

import javax.swing.JScrollPane;
import java.beans.PropertyChangeListener;

public interface EditorEx extends Editor {
  JScrollPane getScrollPane();

  EditorGutterComponentEx getGutterComponentEx();

  void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable);
}
