// Stand-in for the host IDE's PSI tree element; holds only what this project calls.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import java.util.ArrayList;
import java.util.List;

/** A range of a file's text, with its children in text order; edits move the ranges that follow. */
public class CompositePsiElement implements PsiElement {
  /**
   * The add, addBefore and replace methods move the given element itself into this tree and take
   * it out of its old parent, where the IDE's methods may insert a copy and leave the given
   * element as it was.
   */
  PsiJavaFileImpl file;
  CompositePsiElement parent;
  final List<CompositePsiElement> children = new ArrayList<>();
  int start;
  int length;

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(file.getProject());
  }

  @Override
  public Project getProject() {
    return file.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return file;
  }

  @Override
  public PsiElement[] getChildren() {
    return children.toArray(new PsiElement[0]);
  }

  @Override
  public int getTextOffset() {
    return start;
  }

  @Override
  public PsiElement getParent() {
    return parent;
  }

  @Override
  public PsiElement getNextSibling() {
    if (parent == null) return null;
    for (CompositePsiElement child : parent.children) {
      if (child.start >= start + length && child != this) return child;
    }
    return null;
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(start, start + length);
  }

  @Override
  public int getTextLength() {
    return length;
  }

  @Override
  public String getText() {
    return file.getText().substring(start, start + length);
  }

  /** Adds a member on its own line before the closing brace. */
  @Override
  public PsiElement add(PsiElement element) {
    return insert(element, start + length - 1, 0, "\n", "\n");
  }

  @Override
  public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    return insert(element, ((CompositePsiElement) anchor).start, 0, "", "\n");
  }

  @Override
  public PsiElement replace(PsiElement newElement) {
    parent.children.remove(this);
    return parent.insert(newElement, start, length, "", "");
  }

  private PsiElement insert(PsiElement element, int offset, int removed, String prefix, String suffix) {
    final CompositePsiElement e = (CompositePsiElement) element;
    final String text = e.getText();
    if (e.parent != null) e.parent.children.remove(e);
    file.replace(offset, offset + removed, prefix + text + suffix);
    e.move(file, offset + prefix.length() - e.start);
    e.parent = this;
    int i = 0;
    while (i < children.size() && children.get(i).start < e.start) i++;
    children.add(i, e);
    return e;
  }

  private void move(PsiJavaFileImpl file, int delta) {
    this.file = file;
    start += delta;
    for (CompositePsiElement child : children) child.move(file, delta);
  }

  /** Follows the text from a to b being replaced by one delta characters longer. */
  void shift(int a, int b, int delta) {
    final int end = start + length;
    if (parent != null && start >= b) {
      move(file, delta);
    } else if (parent == null || start <= a && end >= b && end > a) {
      length += delta;
      for (CompositePsiElement child : children) child.shift(a, b, delta);
    }
  }
}
