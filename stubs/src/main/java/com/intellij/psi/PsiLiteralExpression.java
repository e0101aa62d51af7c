// Stand-in for the host IDE's PSI literal; holds only what this project calls.
package com.intellij.psi;

public interface PsiLiteralExpression extends PsiExpression {
}
