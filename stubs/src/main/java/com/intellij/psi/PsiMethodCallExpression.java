// Stand-in for the host IDE's PSI method call; holds only what this project calls.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiExpression {
  PsiReferenceExpression getMethodExpression();

  PsiExpressionList getArgumentList();
}
