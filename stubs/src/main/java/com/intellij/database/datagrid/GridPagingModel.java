// Stand-in for the host IDE's data grid paging model; holds only what this project calls.
package com.intellij.database.datagrid;

public interface GridPagingModel<R, C> {
  /** 1-based index of the page's first row in the whole result. */
  int getPageStart();

  int getPageEnd();

  long getTotalRowCount();
}
