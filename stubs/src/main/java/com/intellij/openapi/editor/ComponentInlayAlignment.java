// Stand-in for the host IDE's component inlay alignment; holds only what this project calls.
package com.intellij.openapi.editor;

public enum ComponentInlayAlignment {
  STRETCH_TO_CONTENT_WIDTH, INLINE_COMPONENT
}
