// Stand-in for the host IDE's PSI file; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();

  PsiFile getOriginalFile();

  VirtualFile getVirtualFile();

  Document getFileDocument();
}
