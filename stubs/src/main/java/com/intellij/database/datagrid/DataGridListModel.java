// Stand-in for the host IDE's list-backed data grid model; holds only what this project calls.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

public class DataGridListModel implements GridModel<GridRow, GridColumn> {
  private final BiPredicate<Object, Object> valuesEqual;
  private final List<GridColumn> columns = new ArrayList<>();
  private final List<GridRow> rows = new ArrayList<>();
  private final List<Runnable> listeners = new ArrayList<>();

  public DataGridListModel(BiPredicate<Object, Object> valuesEqual) {
    this.valuesEqual = valuesEqual;
  }

  public boolean valuesEqual(Object a, Object b) {
    return valuesEqual.test(a, b);
  }

  @Override
  public GridColumn getColumn(ModelIndex<GridColumn> column) {
    return column.value >= 0 && column.value < columns.size() ? columns.get(column.value) : null;
  }

  @Override
  public List<GridColumn> getColumns() {
    return List.copyOf(columns);
  }

  @Override
  public List<GridRow> getRows() {
    return List.copyOf(rows);
  }

  public void setColumns(List<? extends GridColumn> newColumns) {
    columns.clear();
    columns.addAll(newColumns);
    fireChanged();
  }

  /** Replaces the rows from {@code firstRowIndex} on with {@code newRows}. */
  public void setRows(int firstRowIndex, List<? extends GridRow> newRows) {
    rows.subList(Math.min(firstRowIndex, rows.size()), rows.size()).clear();
    rows.addAll(newRows);
    fireChanged();
  }

  /** Tells the listeners that a load is complete. */
  public void afterLastRowAdded() {
    fireChanged();
  }

  @Override
  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  private void fireChanged() {
    for (Runnable listener : listeners) listener.run();
  }
}
