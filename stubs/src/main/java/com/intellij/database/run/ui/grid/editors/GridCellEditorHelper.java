// Stand-in for the host IDE's data grid cell editor helper; holds only what this project calls.
package com.intellij.database.run.ui.grid.editors;

import java.util.Objects;

public final class GridCellEditorHelper {
  private GridCellEditorHelper() {
  }

  public static boolean areValuesEqual(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
