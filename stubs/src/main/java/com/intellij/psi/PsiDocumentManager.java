// Stand-in for the host IDE's PSI document manager; holds only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiFileImpl;

import java.util.Map;
import java.util.WeakHashMap;

/** The PSI of a document is made again from its text when the document is committed. */
public class PsiDocumentManager {
  private final Project myProject;
  private final Map<Document, PsiFileImpl> myFiles = new WeakHashMap<>();

  public PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public synchronized void commitDocument(Document document) {
    PsiFileImpl file = myFiles.get(document);
    if (file == null || !file.isValid()) myFiles.put(document, new PsiFileImpl(myProject, document));
  }

  public synchronized PsiFile getPsiFile(Document document) {
    if (!myFiles.containsKey(document)) commitDocument(document);
    return myFiles.get(document);
  }
}
