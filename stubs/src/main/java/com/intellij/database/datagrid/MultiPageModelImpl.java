// Stand-in for the host IDE's paged data grid model; holds only what this project calls.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;

public class MultiPageModelImpl<R, C> implements MultiPageModel<R, C> {
  private final List<PageModelListener> listeners = new ArrayList<>();
  private int pageSize = 10;
  private int pageStart = 1;
  private int pageEnd;
  private long totalRowCount;

  /**
   * Both arguments are ignored in this stub, unlike the IDE's class, which keeps the model and
   * hook-up it is given.
   */
  public MultiPageModelImpl(GridModel<R, C> model, Object dataHookUp) {
  }

  @Override
  public int getPageSize() {
    return pageSize;
  }

  @Override
  public void setPageSize(int pageSize) {
    if (this.pageSize == pageSize) return;
    this.pageSize = pageSize;
    for (PageModelListener listener : listeners) listener.pageSizeChanged();
  }

  @Override
  public int getPageStart() {
    return pageStart;
  }

  @Override
  public void setPageStart(int pageStart) {
    if (this.pageStart == pageStart) return;
    this.pageStart = pageStart;
    for (PageModelListener listener : listeners) listener.pageStartChanged();
  }

  @Override
  public int getPageEnd() {
    return pageEnd;
  }

  @Override
  public void setPageEnd(int pageEnd) {
    this.pageEnd = pageEnd;
  }

  @Override
  public long getTotalRowCount() {
    return totalRowCount;
  }

  @Override
  public void setTotalRowCount(long totalRowCount) {
    this.totalRowCount = totalRowCount;
  }

  @Override
  public void addPageModelListener(PageModelListener listener) {
    listeners.add(listener);
  }
}
