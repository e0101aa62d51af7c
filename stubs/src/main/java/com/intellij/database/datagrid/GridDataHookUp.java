// Stand-in for the host IDE's data grid hook-up; holds only what this project calls.
package com.intellij.database.datagrid;

import com.intellij.openapi.project.Project;

/** What a data grid shows and how it gets it. */
public interface GridDataHookUp<R, C> {
  Project getProject();

  GridPagingModel<R, C> getPageModel();

  GridLoader getLoader();

  GridModel<R, C> getMutationModel();

  GridModel<R, C> getDataModel();
}
