// Stand-in for the host IDE's editor scrolling model; holds only what this project calls.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  void scrollToCaret(ScrollType scrollType);
}
