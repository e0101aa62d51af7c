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

  /** The same element, or one of the same kind over the same text at the same place of the same file. */
  public boolean areElementsEquivalent(PsiElement element1, PsiElement element2) {
    if (element1 == element2) return true;
    if (element1 == null || element2 == null || element1.getClass() != element2.getClass()) return false;
    PsiFile file1 = element1.getContainingFile(), file2 = element2.getContainingFile();
    return file1 != null && file2 != null && file1.getVirtualFile() != null && file1.getVirtualFile() == file2.getVirtualFile()
           && element1.getTextRange().equals(element2.getTextRange()) && element1.getText().equals(element2.getText());
  }

  public Project getProject() {
    return project;
  }
}
