// Stand-in for the host IDE's smart pointer manager; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.PsiFileImpl;

public class SmartPointerManager {
  private final Project myProject;

  public SmartPointerManager(Project project) {
    myProject = project;
  }

  public static SmartPointerManager getInstance(Project project) {
    return project.getService(SmartPointerManager.class);
  }

  /** Once the text changes, points at the element of the new PSI over the same text, moved with the edits; null when that is gone. */
  @SuppressWarnings("unchecked")
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    if (!(element.getContainingFile() instanceof PsiFileImpl)) return () -> element;
    PsiFileImpl file = (PsiFileImpl)element.getContainingFile();
    RangeMarker marker = file.getDocument().createRangeMarker(element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset());
    return () -> {
      if (file.isValid()) return element;
      if (!marker.isValid()) return null;
      PsiElement found = PsiDocumentManager.getInstance(myProject).getPsiFile(file.getDocument()).findElementAt(marker.getStartOffset());
      return element.getClass().isInstance(found) && found.getTextRange().equals(new TextRange(marker.getStartOffset(), marker.getEndOffset())) ? (E)found : null;
    };
  }
}
