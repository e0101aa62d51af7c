// Stand-in for the host IDE's range marker; holds only what this project calls.
package com.intellij.openapi.editor;

/** A range of a document that follows its edits; invalid once its text is deleted. */
public interface RangeMarker {
  Document getDocument();

  int getStartOffset();

  int getEndOffset();

  boolean isValid();

  void dispose();
}
