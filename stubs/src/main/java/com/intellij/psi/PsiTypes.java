// Stand-in for the host IDE's PSI primitive types; holds only what this project calls.
package com.intellij.psi;

public final class PsiTypes {
  private static final PsiPrimitiveType VOID = new PsiPrimitiveType("void");

  private PsiTypes() { }

  public static PsiPrimitiveType voidType() {
    return VOID;
  }
}
