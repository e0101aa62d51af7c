// Stand-in for the host IDE's PSI type; holds only what this project calls.
package com.intellij.psi;

public abstract class PsiType {
  public abstract String getCanonicalText();
}
