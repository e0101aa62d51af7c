// Stand-in for the host IDE's PSI primitive type; holds only what this project calls.
package com.intellij.psi;

public class PsiPrimitiveType extends PsiType {
  private final String myName;

  public PsiPrimitiveType(String name) {
    myName = name;
  }

  @Override
  public String getCanonicalText() {
    return myName;
  }
}
