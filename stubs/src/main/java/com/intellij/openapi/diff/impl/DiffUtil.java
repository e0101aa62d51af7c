// Stand-in for the host IDE's diff utilities; holds only what this project calls.
package com.intellij.openapi.diff.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public final class DiffUtil {
  /** Set on the editors a diff viewer creates. */
  public static final Key<Boolean> DIFF_EDITOR = Key.create("diff.editor");

  private DiffUtil() { }

  public static boolean isDiffEditor(Editor editor) {
    return Boolean.TRUE.equals(editor.getUserData(DIFF_EDITOR));
  }
}
