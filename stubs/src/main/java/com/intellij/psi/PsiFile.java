// Stand-in for the host IDE's PSI file; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();

  VirtualFile getVirtualFile();

  PsiFile getOriginalFile();

  Document getFileDocument();

  /** The innermost element at the offset, or null past the end of the text. */
  PsiElement findElementAt(int offset);

  boolean isValid();
}
