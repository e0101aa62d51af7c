// Stand-in for the host IDE's modifier names; holds only what this project calls.
package com.intellij.psi;

public interface PsiModifier {
  String STATIC = "static";
}
