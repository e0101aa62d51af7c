// Stand-in for the host IDE's data grid row; holds only what this project calls.
package com.intellij.database.datagrid;

public interface GridRow {
  /** 1-based number of the row in the whole result. */
  int getRowNum();

  Object getValue(int columnIndex);
}
