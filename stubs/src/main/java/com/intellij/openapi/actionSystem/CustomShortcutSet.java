// Stand-in for the host IDE's custom shortcut set; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  public static final CustomShortcutSet EMPTY = new CustomShortcutSet();
  private final KeyStroke[] myKeyStrokes;

  public CustomShortcutSet(KeyStroke... keyStrokes) {
    myKeyStrokes = keyStrokes;
  }

  @Override
  public KeyStroke[] getKeyStrokes() {
    return myKeyStrokes.clone();
  }
}
