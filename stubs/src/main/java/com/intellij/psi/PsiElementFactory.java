// Stand-in for the host IDE's Java element factory; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

/** Parses a piece of Java inside a holder class; the element it gives can then be added elsewhere. */
public class PsiElementFactory {
  private static final String HOLDER = "class Holder { Object holder = ";
  private final Project project;

  private PsiElementFactory(Project project) {
    this.project = project;
  }

  public static PsiElementFactory getInstance(Project project) {
    return new PsiElementFactory(project);
  }

  public PsiMethod createMethodFromText(String text, PsiElement context) {
    final PsiMethod method = PsiTreeUtil.getParentOfType(parse(HOLDER + "null; " + text + "}", text), PsiMethod.class);
    if (method == null) throw new IncorrectOperationException(text);
    return method;
  }

  public PsiExpression createExpressionFromText(String text, PsiElement context) {
    PsiElement element = parse(HOLDER + text + "; }", text);
    while (element.getParent() instanceof PsiExpression) element = element.getParent();
    if (!(element instanceof PsiExpression) || element.getTextLength() != text.length()) {
      throw new IncorrectOperationException(text);
    }
    return (PsiExpression) element;
  }

  private PsiElement parse(String source, String text) {
    return new PsiJavaFileImpl(project, null, new DocumentImpl(source)).findElementAt(source.lastIndexOf(text));
  }
}
