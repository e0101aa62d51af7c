// Stand-in for the host IDE's PSI element base; holds only what this project calls.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

/** A read-only element over a range of its file's text. */
public class PsiElementBase implements PsiElement {
  /**
   * A concrete element over a fixed text range with a list of children, where the IDE's
   * PsiElementBase is abstract and leaves text, range and children to its subclasses.
   */
  private final PsiFile myFile;
  private final PsiElement myParent;
  private final TextRange myRange;
  protected final List<PsiElement> myChildren = new ArrayList<>();

  public PsiElementBase(PsiFile file, PsiElement parent, TextRange range) {
    myFile = file;
    myParent = parent;
    myRange = range;
  }

  @Override
  public PsiManager getManager() {
    return myFile.getManager();
  }

  public Project getProject() {
    return getManager().getProject();
  }

  public int getTextOffset() {
    return myRange.getStartOffset();
  }

  @Override
  public PsiFile getContainingFile() {
    return myFile;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiElement getNextSibling() {
    if (myParent == null) return null;
    PsiElement[] siblings = myParent.getChildren();
    for (int i = 0; i + 1 < siblings.length; i++) {
      if (siblings[i] == this) return siblings[i + 1];
    }
    return null;
  }

  @Override
  public PsiElement[] getChildren() {
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public TextRange getTextRange() {
    return myRange;
  }

  @Override
  public int getTextLength() {
    return myRange.getEndOffset() - myRange.getStartOffset();
  }

  @Override
  public String getText() {
    return myRange.substring(myFile.getText());
  }

  @Override
  public PsiElement add(PsiElement element) {
    throw new UnsupportedOperationException("read-only PSI");
  }

  @Override
  public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    throw new UnsupportedOperationException("read-only PSI");
  }

  @Override
  public PsiElement replace(PsiElement newElement) {
    throw new UnsupportedOperationException("read-only PSI");
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + myRange.getStartOffset() + ":" + myRange.getEndOffset();
  }
}
