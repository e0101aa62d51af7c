// Stand-in for the host IDE's text editor; holds only what this project calls.
package com.intellij.openapi.editor;

public interface Editor {
  Document getDocument();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();
}
