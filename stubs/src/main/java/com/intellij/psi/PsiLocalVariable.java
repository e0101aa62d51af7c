// Stand-in for the host IDE's PSI local variable; holds only what this project calls.
package com.intellij.psi;

public interface PsiLocalVariable extends PsiElement {
  String getName();

  PsiExpression getInitializer();
}
