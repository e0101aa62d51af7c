// Stand-in for the host IDE's PSI identifier; holds only what this project calls.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiElement;

public abstract class PsiIdentifierImpl implements PsiElement {
}
