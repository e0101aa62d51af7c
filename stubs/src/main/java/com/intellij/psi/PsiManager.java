// Stand-in for the host IDE's PSI manager; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class PsiManager {
  private final Project project;

  private PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    return new PsiManager(project);
  }

  public Project getProject() {
    return project;
  }
}
