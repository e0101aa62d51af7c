// Stand-in for the host IDE's range highlighter; holds only what this project calls.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
  TextAttributes getTextAttributes();

  int getLayer();
}
