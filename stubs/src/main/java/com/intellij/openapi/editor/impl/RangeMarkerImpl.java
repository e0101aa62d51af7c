// Stand-in for the host IDE's range marker; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;

/** Text inserted at the start goes before the range; deleting text around the whole range kills it. */
public class RangeMarkerImpl implements RangeMarker {
  private final DocumentImpl myDocument;
  private int myStart;
  private int myEnd;
  private boolean myValid = true;

  RangeMarkerImpl(DocumentImpl document, int start, int end) {
    myDocument = document;
    myStart = start;
    myEnd = end;
  }

  void changed(int offset, int oldLength, int newLength) {
    int oldEnd = offset + oldLength;
    if (oldLength > 0 && offset <= myStart && myEnd <= oldEnd && (myStart < myEnd || (offset < myStart && myStart < oldEnd))) {
      dispose();
      return;
    }
    myStart = shift(myStart, offset, oldEnd, newLength);
    myEnd = Math.max(myStart, shift(myEnd, offset, oldEnd, newLength));
  }

  private static int shift(int position, int offset, int oldEnd, int newLength) {
    if (position >= oldEnd) return position + newLength - (oldEnd - offset);
    return Math.min(position, offset + newLength);
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public int getStartOffset() {
    return myStart;
  }

  @Override
  public int getEndOffset() {
    return myEnd;
  }

  @Override
  public boolean isValid() {
    return myValid;
  }

  @Override
  public void dispose() {
    myValid = false;
    myDocument.removeMarker(this);
  }
}
