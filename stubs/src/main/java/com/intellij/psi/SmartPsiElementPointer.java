// Stand-in for the host IDE's smart PSI pointer; holds only what this project calls.
package com.intellij.psi;

public interface SmartPsiElementPointer<E extends PsiElement> {
  E getElement();
}
