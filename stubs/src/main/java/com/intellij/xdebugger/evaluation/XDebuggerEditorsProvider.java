// Stand-in for the host IDE's provider of expression editors; holds only what this project calls.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XExpression;

/** Expression documents are plain documents that remember the context element they resolve against. */
public abstract class XDebuggerEditorsProvider {
  public static final Key<PsiElement> CONTEXT = Key.create("debugger.expression.context");

  public Document createDocument(Project project, XExpression expression, PsiElement context, EvaluationMode mode) {
    Document document = EditorFactory.getInstance().createDocument(expression.getExpression());
    document.putUserData(CONTEXT, context);
    return document;
  }
}
