// Stand-in for the host IDE's editor settings provider; holds only what this project calls.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

public interface EditorSettingsProvider {
  void customizeSettings(EditorEx editor);
}
