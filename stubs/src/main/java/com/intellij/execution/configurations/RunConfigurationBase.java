// Stand-in for the host IDE's run configuration; holds only what this project calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> {
  private final Project myProject;

  protected RunConfigurationBase(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
