// Stand-in for the host IDE's data grid model; holds only what this project calls.
package com.intellij.database.datagrid;

import java.util.List;

public interface GridModel<R, C> {
  C getColumn(ModelIndex<C> column);

  List<C> getColumns();

  List<R> getRows();

  /** The listener hears of every change of columns or rows. */
  void addListener(Runnable listener);
}
