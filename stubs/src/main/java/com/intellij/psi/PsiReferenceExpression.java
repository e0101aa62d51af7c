// Stand-in for the host IDE's PSI reference expression; holds only what this project calls.
package com.intellij.psi;

public interface PsiReferenceExpression extends PsiExpression {
  String getReferenceName();

  PsiExpression getQualifierExpression();

  PsiElement getReferenceNameElement();
}
