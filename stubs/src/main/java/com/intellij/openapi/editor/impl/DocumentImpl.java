// Stand-in for the host IDE's document; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Text with line starts, listeners, bulk mode and range markers that follow the edits. */
public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder myText = new StringBuilder();
  private final List<Integer> myLineStarts = new ArrayList<>();
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<RangeMarkerImpl> myMarkers = new CopyOnWriteArrayList<>();
  private boolean myInBulkUpdate;

  public DocumentImpl(CharSequence text) {
    myText.append(text);
    updateLineStarts();
  }

  /**
   * Lines break only at '\n' and '\r' is kept as text; the IDE's document rejects '\r' separators
   * unless told to accept them.
   */
  private void updateLineStarts() {
    myLineStarts.clear();
    myLineStarts.add(0);
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') myLineStarts.add(i + 1);
    }
  }

  @Override
  public String getText() {
    return myText.toString();
  }

  @Override
  public CharSequence getCharsSequence() {
    return getText();
  }

  @Override
  public CharSequence getImmutableCharSequence() {
    return getText();
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public int getLineCount() {
    return myLineStarts.size();
  }

  @Override
  public int getLineNumber(int offset) {
    if (offset < 0 || offset > myText.length()) throw new IndexOutOfBoundsException("Wrong offset: " + offset);
    int line = 0;
    while (line + 1 < myLineStarts.size() && myLineStarts.get(line + 1) <= offset) line++;
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    return myLineStarts.get(line);
  }

  @Override
  public int getLineEndOffset(int line) {
    return line + 1 < myLineStarts.size() ? myLineStarts.get(line + 1) - 1 : myText.length();
  }

  @Override
  public void insertString(int offset, CharSequence text) {
    replaceString(offset, offset, text);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  @Override
  public void setText(CharSequence text) {
    replaceString(0, myText.length(), text);
  }

  /**
   * No write-action or read-only check is made, and bad offsets fail only in StringBuilder; the
   * IDE's document throws when changed outside a write action.
   */
  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    DocumentEvent event = new DocumentEvent(this, startOffset, myText.substring(startOffset, endOffset), s.toString());
    for (DocumentListener listener : myListeners) listener.beforeDocumentChange(event);
    myText.replace(startOffset, endOffset, s.toString());
    updateLineStarts();
    for (RangeMarkerImpl marker : myMarkers) marker.changed(startOffset, endOffset - startOffset, s.length());
    UndoManager.documentChanged(event);
    for (DocumentListener listener : myListeners) listener.documentChanged(event);
  }

  @Override
  public boolean isInBulkUpdate() {
    return myInBulkUpdate;
  }

  /** Edits made in bulk mode reach the listeners' change methods with isInBulkUpdate() true. */
  public void setInBulkUpdate(boolean value) {
    if (myInBulkUpdate == value) return;
    if (value) for (DocumentListener listener : myListeners) listener.bulkUpdateStarting(this);
    myInBulkUpdate = value;
    if (!value) for (DocumentListener listener : myListeners) listener.bulkUpdateFinished(this);
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
  }

  @Override
  public void removeDocumentListener(DocumentListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return addMarker(new RangeMarkerImpl(this, startOffset, endOffset));
  }

  <M extends RangeMarkerImpl> M addMarker(M marker) {
    myMarkers.add(marker);
    return marker;
  }

  void removeMarker(RangeMarkerImpl marker) {
    myMarkers.remove(marker);
  }
}
