// Stand-in for the host IDE's PSI class member; holds only what this project calls.
package com.intellij.psi;

public interface PsiMember extends PsiElement {
  PsiClass getContainingClass();

  boolean hasModifierProperty(String name);
}
