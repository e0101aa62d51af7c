// Stand-in for the host IDE's range highlighter; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public class RangeHighlighterImpl extends RangeMarkerImpl implements RangeHighlighter {
  private final int myLayer;
  private final TextAttributes myAttributes;

  RangeHighlighterImpl(DocumentImpl document, int start, int end, int layer, TextAttributes attributes) {
    super(document, start, end);
    myLayer = layer;
    myAttributes = attributes;
  }

  @Override
  public TextAttributes getTextAttributes() {
    return myAttributes;
  }

  @Override
  public int getLayer() {
    return myLayer;
  }
}
