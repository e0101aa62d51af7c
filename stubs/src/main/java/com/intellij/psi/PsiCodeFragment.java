// Stand-in for the host IDE's PSI code fragment; holds only what this project calls.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
  void addImportsFromString(String imports);
}
