// Stand-in for the host IDE's PSI new expression; holds only what this project calls.
package com.intellij.psi;

public interface PsiNewExpression extends PsiExpression {
  PsiExpressionList getArgumentList();
}
