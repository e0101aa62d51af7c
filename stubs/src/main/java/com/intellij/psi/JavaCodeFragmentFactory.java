// Stand-in for the host IDE's Java code fragment factory; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class JavaCodeFragmentFactory {
  private static JavaCodeFragmentFactory ourInstance;

  public static JavaCodeFragmentFactory getInstance(Project project) {
    return ourInstance;
  }

  /** Installs the factory that a test or example supplies. */
  public static void setInstance(JavaCodeFragmentFactory factory) {
    ourInstance = factory;
  }

  public abstract JavaCodeFragment createCodeBlockCodeFragment(String text, PsiElement context, boolean isPhysical);
}
