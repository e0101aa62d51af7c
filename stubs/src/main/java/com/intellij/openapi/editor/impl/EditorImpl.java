// Stand-in for the host IDE's text editor; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;

/** An editor on a document: a caret offset and a selection, which without a selection is the caret. */
public class EditorImpl implements Editor, CaretModel, SelectionModel {
  private final Document document;
  private int caret;
  private int selectionStart = -1;
  private int selectionEnd = -1;

  public EditorImpl(Document document) {
    this.document = document;
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public CaretModel getCaretModel() {
    return this;
  }

  @Override
  public SelectionModel getSelectionModel() {
    return this;
  }

  @Override
  public int getOffset() {
    return caret;
  }

  @Override
  public void moveToOffset(int offset) {
    caret = offset;
  }

  @Override
  public int getSelectionStart() {
    return selectionStart < 0 ? caret : selectionStart;
  }

  @Override
  public int getSelectionEnd() {
    return selectionEnd < 0 ? caret : selectionEnd;
  }

  @Override
  public void setSelection(int startOffset, int endOffset) {
    selectionStart = startOffset;
    selectionEnd = endOffset;
  }
}
