// Stand-in for the host IDE's data grid loader; holds only what this project calls.
package com.intellij.database.datagrid;

/** The grid asks its loader for pages; offsets are 0-based. */
public interface GridLoader {
  void reloadCurrentPage(GridRequestSource source);

  void loadNextPage(GridRequestSource source);

  void loadPreviousPage(GridRequestSource source);

  void loadLastPage(GridRequestSource source);

  void loadFirstPage(GridRequestSource source);

  void load(GridRequestSource source, int offset);
}
