// Stand-in for the host IDE's code fragment factory; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.PsiElement;

public abstract class CodeFragmentFactory {
  public abstract JavaCodeFragment createPsiCodeFragment(TextWithImports item, PsiElement context, Project project);
}
