// Stand-in for the host IDE's editor text field; holds only what this project calls.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An editor on its own document inside a panel. A new document gets a new editor, which the
 * settings providers customize again; the document listeners move over to it.
 */
public class EditorTextField extends JPanel {
  private final Project myProject;
  private final boolean myOneLineMode;
  private final List<DocumentListener> myDocumentListeners = new CopyOnWriteArrayList<>();
  private final List<EditorSettingsProvider> mySettingsProviders = new CopyOnWriteArrayList<>();
  private Document myDocument;
  private EditorEx myEditor;

  public EditorTextField(Document document, Project project, boolean oneLineMode) {
    super(new BorderLayout());
    myProject = project;
    myOneLineMode = oneLineMode;
    setOpaque(false);
    setDocument(document);
  }

  /**
   * Set from the constructor onward, unlike the IDE's field, which creates its editor only once
   * the field is added to a shown component tree and returns null before that.
   */
  public Editor getEditor() {
    return myEditor;
  }

  public Document getDocument() {
    return myDocument;
  }

  public void setDocument(Document document) {
    int caret = myEditor == null ? 0 : myEditor.getCaretModel().getOffset();
    if (myDocument != null) {
      for (DocumentListener listener : myDocumentListeners) myDocument.removeDocumentListener(listener);
    }
    if (myEditor != null) {
      remove(myEditor.getComponent());
      EditorFactory.getInstance().releaseEditor(myEditor);
    }
    myDocument = document;
    for (DocumentListener listener : myDocumentListeners) document.addDocumentListener(listener);
    myEditor = EditorFactory.getInstance().createEditor(document, myProject);
    myEditor.getScrollPane().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    myEditor.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    myEditor.getCaretModel().moveToOffset(Math.min(caret, document.getTextLength()));
    for (EditorSettingsProvider provider : mySettingsProviders) provider.customizeSettings(myEditor);
    add(myEditor.getComponent(), BorderLayout.CENTER);
    revalidate();
  }

  public String getText() {
    return myDocument.getText();
  }

  /** In one-line mode line breaks become spaces. */
  public void setText(String text) {
    myDocument.setText(myOneLineMode ? text.replace('\n', ' ') : text);
  }

  public void addDocumentListener(DocumentListener listener) {
    myDocumentListeners.add(listener);
    myDocument.addDocumentListener(listener);
  }

  public void addSettingsProvider(EditorSettingsProvider provider) {
    mySettingsProviders.add(provider);
    if (myEditor != null) provider.customizeSettings(myEditor);
  }
}
