// Stand-in for the host IDE's editor factory listener; holds only what this project calls.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorFactoryListener extends EventListener {
  default void editorCreated(EditorFactoryEvent event) { }

  default void editorReleased(EditorFactoryEvent event) { }
}
