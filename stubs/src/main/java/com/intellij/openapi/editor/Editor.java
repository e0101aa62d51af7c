// Stand-in for the host IDE's editor; holds only what this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  boolean isDisposed();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  ScrollingModel getScrollingModel();

  MarkupModel getMarkupModel();

  EditorGutter getGutter();

  EditorColorsScheme getColorsScheme();

  JComponent getContentComponent();

  JComponent getComponent();

  Point offsetToXY(int offset);
}
