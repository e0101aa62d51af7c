// Stand-in for the host IDE's PSI error element; holds only what this project calls.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
  String getErrorDescription();
}
