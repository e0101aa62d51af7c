// Stand-in for the host IDE's PSI expression statement; holds only what this project calls.
package com.intellij.psi;

public interface PsiExpressionStatement extends PsiStatement {
  PsiExpression getExpression();
}
