// Stand-in for the host IDE's document listener; holds only what this project calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
  default void beforeDocumentChange(DocumentEvent event) { }

  default void documentChanged(DocumentEvent event) { }

  default void bulkUpdateStarting(Document document) { }

  default void bulkUpdateFinished(Document document) { }
}
