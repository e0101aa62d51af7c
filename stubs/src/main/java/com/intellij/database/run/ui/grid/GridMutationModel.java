// Stand-in for the host IDE's data grid model of pending edits; holds only what this project calls.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataHookUp;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndex;

import java.util.List;

/** Without edits it shows the hook-up's data model as it is. */
public class GridMutationModel implements GridModel<GridRow, GridColumn> {
  private final GridDataHookUp<GridRow, GridColumn> hookUp;

  public GridMutationModel(GridDataHookUp<GridRow, GridColumn> hookUp) {
    this.hookUp = hookUp;
  }

  @Override
  public GridColumn getColumn(ModelIndex<GridColumn> column) {
    return hookUp.getDataModel().getColumn(column);
  }

  @Override
  public List<GridColumn> getColumns() {
    return hookUp.getDataModel().getColumns();
  }

  @Override
  public List<GridRow> getRows() {
    return hookUp.getDataModel().getRows();
  }

  @Override
  public void addListener(Runnable listener) {
    hookUp.getDataModel().addListener(listener);
  }
}
