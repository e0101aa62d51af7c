// Stand-in for the host IDE's PSI helpers; holds only what this project calls.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public class PsiUtil {
  public static boolean isLanguageLevel5OrHigher(PsiElement element) {
    // files are parsed at the level of the JDK that runs
    return Runtime.version().feature() >= 5;
  }
}
