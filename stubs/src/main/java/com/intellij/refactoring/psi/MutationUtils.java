// Stand-in for the host IDE's PSI mutation helpers; holds only what this project calls.
package com.intellij.refactoring.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.codeStyle.CodeStyleManager;

public class MutationUtils {
  public static void replaceExpression(String newExpression, PsiExpression expression) {
    final Project project = expression.getManager().getProject();
    final PsiExpression created = PsiElementFactory.getInstance(project).createExpressionFromText(newExpression, expression);
    CodeStyleManager.getInstance(project).reformat(expression.replace(created));
  }
}
