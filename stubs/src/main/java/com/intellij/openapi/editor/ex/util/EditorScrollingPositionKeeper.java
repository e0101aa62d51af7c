// Stand-in for the host IDE's scrolling position keeper (no scrolling here: the action just runs); holds only what this project calls.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;

public final class EditorScrollingPositionKeeper {
  private EditorScrollingPositionKeeper() { }

  public static void perform(Editor editor, boolean stopAnimation, Runnable runnable) {
    runnable.run();
  }
}
