// Stand-in for the host IDE's smart PSI pointer manager; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class SmartPointerManager {
  private static final SmartPointerManager ourInstance = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) {
    return ourInstance;
  }

  /** PSI is not edited here, so the pointer keeps the element itself. */
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return () -> element;
  }
}
