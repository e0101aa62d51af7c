// Stand-in for the host IDE's PSI expression; holds only what this project calls.
package com.intellij.psi;

public interface PsiExpression extends PsiElement {
  PsiType getType();
}
