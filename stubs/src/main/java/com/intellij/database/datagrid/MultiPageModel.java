// Stand-in for the host IDE's paged data grid model; holds only what this project calls.
package com.intellij.database.datagrid;

public interface MultiPageModel<R, C> extends GridPagingModel<R, C> {
  int getPageSize();

  void setPageSize(int pageSize);

  void setPageStart(int pageStart);

  void setPageEnd(int pageEnd);

  void setTotalRowCount(long totalRowCount);

  void addPageModelListener(PageModelListener listener);

  interface PageModelListener {
    void pageStartChanged();

    void pageSizeChanged();
  }
}
