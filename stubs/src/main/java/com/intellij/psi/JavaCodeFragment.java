// Stand-in for the host IDE's Java code fragment; holds only what this project calls.
package com.intellij.psi;

public interface JavaCodeFragment extends PsiCodeFragment {
}
