// Stand-in for the host IDE's scroll type; holds only what this project calls.
package com.intellij.openapi.editor;

public enum ScrollType {
  RELATIVE, CENTER, MAKE_VISIBLE
}
