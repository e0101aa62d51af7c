// Stand-in for the host IDE's PSI primitive type; holds only what this project calls.
package com.intellij.psi;

public class PsiPrimitiveType extends PsiType {
  public PsiPrimitiveType(String name) {
    super(name);
  }
}
