// Stand-in for the host IDE's undo manager; holds only what this project calls.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/** Every document edit is recorded; undo and redo work on the document of a text file editor. */
public class UndoManager {
  /**
   * History lives in static maps, so every project shares it, and each document edit is its own
   * undo step, whereas the IDE undoes a whole command at once.
   */
  private static final Map<Document, Deque<DocumentEvent>> ourUndo = new WeakHashMap<>();
  private static final Map<Document, Deque<DocumentEvent>> ourRedo = new WeakHashMap<>();
  private static boolean ourReplaying;

  public static UndoManager getInstance(Project project) {
    return project.getService(UndoManager.class);
  }

  /** Called by the document after each edit. */
  public static synchronized void documentChanged(DocumentEvent event) {
    if (ourReplaying) return;
    history(ourUndo, event.getDocument()).push(event);
    history(ourRedo, event.getDocument()).clear();
  }

  private static Deque<DocumentEvent> history(Map<Document, Deque<DocumentEvent>> map, Document document) {
    return map.computeIfAbsent(document, d -> new ArrayDeque<>());
  }

  /**
   * Any editor that is not a TextEditor gives null here, so it never has undo or redo.
   */
  private static Document document(FileEditor editor) {
    return editor instanceof TextEditor ? ((TextEditor)editor).getEditor().getDocument() : null;
  }

  public synchronized boolean isUndoAvailable(FileEditor editor) {
    Document document = document(editor);
    return document != null && !history(ourUndo, document).isEmpty();
  }

  public synchronized boolean isRedoAvailable(FileEditor editor) {
    Document document = document(editor);
    return document != null && !history(ourRedo, document).isEmpty();
  }

  public void undo(FileEditor editor) {
    replay(document(editor), ourUndo, ourRedo, true);
  }

  public void redo(FileEditor editor) {
    replay(document(editor), ourRedo, ourUndo, false);
  }

  private static void replay(Document document, Map<Document, Deque<DocumentEvent>> from, Map<Document, Deque<DocumentEvent>> to, boolean reverse) {
    DocumentEvent event;
    synchronized (UndoManager.class) {
      if (document == null || history(from, document).isEmpty()) return;
      event = history(from, document).pop();
      history(to, document).push(event);
      ourReplaying = true;
    }
    try {
      CharSequence removed = reverse ? event.getNewFragment() : event.getOldFragment();
      document.replaceString(event.getOffset(), event.getOffset() + removed.length(), reverse ? event.getOldFragment() : event.getNewFragment());
    }
    finally {
      ourReplaying = false;
    }
  }

  /** The name of the next undo, and a description that names the text it takes back. */
  public synchronized kotlin.Pair<String, String> getUndoActionNameAndDescription(FileEditor editor) {
    Document document = document(editor);
    DocumentEvent last = document == null ? null : history(ourUndo, document).peek();
    if (last == null) return new kotlin.Pair<>("Undo", null);
    String text = last.getNewFragment().length() > 0 ? "Typing " + last.getNewFragment() : "Deleting " + last.getOldFragment();
    return new kotlin.Pair<>("Undo", text);
  }
}
