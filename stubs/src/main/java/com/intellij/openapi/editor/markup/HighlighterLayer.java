// Stand-in for the host IDE's highlighter layers; holds only what this project calls.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int ADDITIONAL_SYNTAX = 4000;
  int ERROR = 5000;
}
