// Stand-in for the host IDE's highlighter target area; holds only what this project calls.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea {
  EXACT_RANGE, LINES_IN_RANGE
}
