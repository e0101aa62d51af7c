// Stand-in for the host IDE's PSI reference expression implementation; holds only what this project calls.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiReferenceExpression;

public abstract class PsiReferenceExpressionImpl implements PsiReferenceExpression {
  /** The referenced name with its qualifier. */
  public String getClassNameText() {
    return getText();
  }
}
