// Stand-in for the host IDE's PSI method; holds only what this project calls.
package com.intellij.psi;

public interface PsiMethod extends PsiMember {
  String getName();
}
