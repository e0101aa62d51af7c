// Stand-in for the host IDE's PSI element; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  PsiManager getManager();

  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement[] getChildren();

  PsiElement getNextSibling();

  TextRange getTextRange();

  int getTextOffset();

  int getTextLength();

  String getText();

  PsiElement add(PsiElement element);

  PsiElement addBefore(PsiElement element, PsiElement anchor);

  PsiElement replace(PsiElement newElement);
}
