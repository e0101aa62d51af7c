// Stand-in for the host IDE's PSI expression list; holds only what this project calls.
package com.intellij.psi;

public interface PsiExpressionList extends PsiElement {
  PsiExpression[] getExpressions();
}
