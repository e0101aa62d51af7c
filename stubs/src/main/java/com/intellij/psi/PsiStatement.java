// Stand-in for the host IDE's PSI statement; holds only what this project calls.
package com.intellij.psi;

public interface PsiStatement extends PsiElement {
}
