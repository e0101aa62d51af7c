// Stand-in for the host IDE's field entry of a member chooser; holds only what this project calls.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;

public class PsiFieldMember implements ClassMember {
  private final PsiField field;

  public PsiFieldMember(PsiField field) {
    this.field = field;
  }

  public PsiElement getPsiElement() {
    return field;
  }

  @Override
  public String getText() {
    return field.getName() + ":" + field.getType().getPresentableText();
  }
}
