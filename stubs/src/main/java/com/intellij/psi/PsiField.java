// Stand-in for the host IDE's PSI field; holds only what this project calls.
package com.intellij.psi;

public interface PsiField extends PsiMember {
  String getName();

  PsiType getType();
}
