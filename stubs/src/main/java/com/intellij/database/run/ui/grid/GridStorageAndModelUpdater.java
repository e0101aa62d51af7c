// Stand-in for the host IDE's updater of a data grid's models; holds only what this project calls.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.DataGridListModel;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;

import java.util.List;

public class GridStorageAndModelUpdater {
  private final DataGridListModel model;

  public GridStorageAndModelUpdater(DataGridListModel model, GridMutationModel mutationModel, Object storage) {
    this.model = model;
  }

  public void setColumns(List<? extends GridColumn> columns) {
    model.setColumns(columns);
  }

  public void setRows(int firstRowIndex, List<? extends GridRow> rows, GridRequestSource source) {
    model.setRows(firstRowIndex, rows);
  }

  public void afterLastRowAdded() {
    model.afterLastRowAdded();
  }
}
