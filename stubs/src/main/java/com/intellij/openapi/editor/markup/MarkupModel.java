// Stand-in for the host IDE's markup model; holds only what this project calls.
package com.intellij.openapi.editor.markup;

public interface MarkupModel {
  RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea targetArea);

  void removeHighlighter(RangeHighlighter highlighter);

  RangeHighlighter[] getAllHighlighters();
}
