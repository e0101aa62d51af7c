// Stand-in for the host IDE's data grid column; holds only what this project calls.
package com.intellij.database.datagrid;

public interface GridColumn {
  String getName();
}
