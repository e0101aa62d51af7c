// Stand-in for the host IDE's PSI class; holds only what this project calls.
package com.intellij.psi;

public interface PsiClass extends PsiMember {
  String getQualifiedName();

  PsiField[] getFields();

  PsiMethod[] findMethodsByName(String name, boolean checkBases);
}
