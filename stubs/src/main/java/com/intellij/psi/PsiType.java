// Stand-in for the host IDE's type of a PSI element; holds only what this project calls.
package com.intellij.psi;

public class PsiType {
  private final String presentableText;

  public PsiType(String presentableText) {
    this.presentableText = presentableText;
  }

  public String getPresentableText() {
    return presentableText;
  }
}
