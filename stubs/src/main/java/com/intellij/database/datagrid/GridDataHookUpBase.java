// Stand-in for the host IDE's data grid hook-up base; holds only what this project calls.
package com.intellij.database.datagrid;

import com.intellij.openapi.project.Project;

public abstract class GridDataHookUpBase<R, C> implements GridDataHookUp<R, C> {
  private final Project project;

  protected GridDataHookUpBase(Project project) {
    this.project = project;
  }

  @Override
  public Project getProject() {
    return project;
  }
}
