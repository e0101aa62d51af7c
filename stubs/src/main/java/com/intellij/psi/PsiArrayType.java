// Stand-in for the host IDE's array type; holds only what this project calls.
package com.intellij.psi;

public class PsiArrayType extends PsiType {
  private final PsiType componentType;

  public PsiArrayType(PsiType componentType) {
    super(componentType.getPresentableText() + "[]");
    this.componentType = componentType;
  }

  public PsiType getDeepComponentType() {
    return componentType instanceof PsiArrayType ? ((PsiArrayType) componentType).getDeepComponentType() : componentType;
  }

  public int getArrayDimensions() {
    return componentType instanceof PsiArrayType ? ((PsiArrayType) componentType).getArrayDimensions() + 1 : 1;
  }
}
