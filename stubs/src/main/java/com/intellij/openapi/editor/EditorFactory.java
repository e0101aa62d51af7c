// Stand-in for the host IDE's editor factory; holds only what this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Knows every open editor and tells its listeners when one is created or released. */
public class EditorFactory {
  private static final EditorFactory ourInstance = new EditorFactory();
  private final List<Editor> myEditors = new CopyOnWriteArrayList<>();
  private final List<EditorFactoryListener> myListeners = new CopyOnWriteArrayList<>();

  /**
   * A fixed static instance here, whereas the platform gets the factory from the application's
   * services.
   */
  public static EditorFactory getInstance() {
    return ourInstance;
  }

  public Document createDocument(CharSequence text) {
    return new DocumentImpl(text);
  }

  public EditorEx createEditor(Document document, Project project) {
    EditorImpl editor = new EditorImpl(document, project);
    myEditors.add(editor);
    for (EditorFactoryListener listener : myListeners) listener.editorCreated(new EditorFactoryEvent(this, editor));
    return editor;
  }

  public void releaseEditor(Editor editor) {
    if (!myEditors.remove(editor)) return;
    for (EditorFactoryListener listener : myListeners) listener.editorReleased(new EditorFactoryEvent(this, editor));
    ((EditorImpl)editor).release();
  }

  public Editor[] getAllEditors() {
    return myEditors.toArray(new Editor[0]);
  }

  public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }
}
