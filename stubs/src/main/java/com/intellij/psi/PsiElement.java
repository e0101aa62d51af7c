// Stand-in for the host IDE's PSI element; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement[] getChildren();

  int getTextOffset();

  String getText();
}
