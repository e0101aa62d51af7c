// Stand-in for the host IDE's markup model; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Highlighters of one document; a whole-line target covers its lines. */
public class MarkupModelImpl implements MarkupModel {
  private final DocumentImpl myDocument;
  private final List<RangeHighlighter> myHighlighters = new CopyOnWriteArrayList<>();

  public MarkupModelImpl(Document document) {
    myDocument = (DocumentImpl)document;
  }

  @Override
  public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea targetArea) {
    // Here the offsets are widened to whole lines when stored; the real MarkupModelImpl keeps the
    // given offsets and applies the line target when painting.
    if (targetArea == HighlighterTargetArea.LINES_IN_RANGE) {
      startOffset = myDocument.getLineStartOffset(myDocument.getLineNumber(startOffset));
      endOffset = myDocument.getLineEndOffset(myDocument.getLineNumber(endOffset));
    }
    RangeHighlighter highlighter = myDocument.addMarker(new RangeHighlighterImpl(myDocument, startOffset, endOffset, layer, attributes));
    myHighlighters.add(highlighter);
    return highlighter;
  }

  @Override
  public void removeHighlighter(RangeHighlighter highlighter) {
    if (myHighlighters.remove(highlighter)) highlighter.dispose();
  }

  @Override
  public RangeHighlighter[] getAllHighlighters() {
    myHighlighters.removeIf(h -> !h.isValid());
    return myHighlighters.toArray(new RangeHighlighter[0]);
  }
}
