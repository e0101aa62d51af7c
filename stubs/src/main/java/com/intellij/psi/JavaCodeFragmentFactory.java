// Stand-in for the host IDE's Java code fragment factory; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.JavaCodeFragmentImpl;

public class JavaCodeFragmentFactory {
  private static final JavaCodeFragmentFactory ourInstance = new JavaCodeFragmentFactory();

  public static JavaCodeFragmentFactory getInstance(Project project) {
    return ourInstance;
  }

  public JavaCodeFragment createCodeBlockCodeFragment(String text, PsiElement context, boolean isPhysical) {
    return new JavaCodeFragmentImpl(text, context);
  }
}
