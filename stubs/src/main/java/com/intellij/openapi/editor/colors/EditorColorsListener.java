// Stand-in for the host IDE's colour scheme listener; holds only what this project calls.
package com.intellij.openapi.editor.colors;

import java.util.EventListener;

public interface EditorColorsListener extends EventListener {
  void globalSchemeChange(EditorColorsScheme scheme);
}
