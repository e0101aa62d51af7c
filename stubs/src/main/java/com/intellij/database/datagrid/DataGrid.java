// Stand-in for the host IDE's data grid; holds only what this project calls.
package com.intellij.database.datagrid;

import com.intellij.openapi.project.Project;

public interface DataGrid {
  Project getProject();

  GridDataHookUp<GridRow, GridColumn> getDataHookup();

  SelectionModel getSelectionModel();

  void addActiveGridListener(ActiveGridListener listener);

  void addSelectionListener(Runnable listener);

  interface SelectionModel {
    ModelIndexSet<GridRow> getSelectedRows();

    ModelIndexSet<GridColumn> getSelectedColumns();
  }

  interface ActiveGridListener {
    default void onColumnSortingToggled(DataGrid grid) {
    }
  }
}
