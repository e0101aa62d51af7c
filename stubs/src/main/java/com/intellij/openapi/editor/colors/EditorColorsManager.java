// Stand-in for the host IDE's colour scheme manager; holds only what this project calls.
package com.intellij.openapi.editor.colors;

import com.intellij.util.messages.Topic;

public class EditorColorsManager {
  public static final Topic<EditorColorsListener> TOPIC = new Topic<>("global scheme change", EditorColorsListener.class);
  private static final EditorColorsManager ourInstance = new EditorColorsManager();
  private final EditorColorsScheme myGlobalScheme = new EditorColorsScheme();

  public static EditorColorsManager getInstance() {
    return ourInstance;
  }

  public EditorColorsScheme getGlobalScheme() {
    return myGlobalScheme;
  }
}
