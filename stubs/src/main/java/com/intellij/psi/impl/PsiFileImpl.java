// Stand-in for the host IDE's PSI file of a document; holds only what this project calls.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A snapshot of a document split into tokens (words, numbers, strings, single symbols), with an
 * error element for each bracket without its pair and each unclosed string.
 */
public class PsiFileImpl extends PsiElementBase implements PsiFile {
  /**
   * Holds a flat list of tokens and error elements over a text snapshot taken at construction,
   * with no language syntax tree, unlike the IDE's PSI files, which build a tree for their
   * language.
   */
  private static final String BRACKETS = "()[]{}";
  private final Project myProject;
  private final Document myDocument;
  private final String myText;

  public PsiFileImpl(Project project, Document document) {
    super(null, null, new TextRange(0, document.getTextLength()));
    myProject = project;
    myDocument = document;
    myText = document.getText();
    parse();
  }

  private void parse() {
    Deque<Integer> open = new ArrayDeque<>();
    int i = 0;
    while (i < myText.length()) {
      char c = myText.charAt(i);
      int end = i + 1;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (Character.isJavaIdentifierPart(c)) {
        while (end < myText.length() && Character.isJavaIdentifierPart(myText.charAt(end))) end++;
      }
      else if (c == '"' || c == '\'') {
        while (end < myText.length() && myText.charAt(end) != c && myText.charAt(end) != '\n') end += myText.charAt(end) == '\\' ? 2 : 1;
        if (end >= myText.length() || myText.charAt(end) != c) {
          myChildren.add(new Error(i, Math.min(end, myText.length()), "Unclosed literal"));
          i = end;
          continue;
        }
        end++;
      }
      else if (BRACKETS.indexOf(c) >= 0) {
        if (BRACKETS.indexOf(c) % 2 == 0) open.push(i);
        else if (open.isEmpty() || myText.charAt(open.peek()) != BRACKETS.charAt(BRACKETS.indexOf(c) - 1)) myChildren.add(new Error(i, end, "Unexpected '" + c + "'"));
        else open.pop();
      }
      myChildren.add(new PsiElementBase(this, this, new TextRange(i, end)));
      i = end;
    }
    for (int offset : open) myChildren.add(new Error(offset, offset + 1, "'" + myText.charAt(offset) + "' is not closed"));
  }

  private final class Error extends PsiElementBase implements PsiErrorElement {
    private final String myDescription;

    Error(int start, int end, String description) {
      super(PsiFileImpl.this, PsiFileImpl.this, new TextRange(start, end));
      myDescription = description;
    }

    @Override
    public String getErrorDescription() {
      return myDescription;
    }
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(myProject);
  }

  @Override
  public String getText() {
    return myText;
  }

  public Document getDocument() {
    return myDocument;
  }

  public Document getFileDocument() {
    return myDocument;
  }

  public PsiFile getOriginalFile() {
    return this;
  }

  public String getName() {
    VirtualFile file = getVirtualFile();
    return file == null ? "fragment" : file.getName();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return FileDocumentManager.getInstance().getFile(myDocument);
  }

  @Override
  public boolean isValid() {
    // Becomes false as soon as the document's text differs from the snapshot, whereas an IDE file
    // stays valid through edits and has its PSI updated when the document is committed.
    return myText.equals(myDocument.getText());
  }

  @Override
  public PsiElement findElementAt(int offset) {
    for (PsiElement child : myChildren) {
      TextRange range = child.getTextRange();
      if (!(child instanceof PsiErrorElement) && range.getStartOffset() <= offset && offset < range.getEndOffset()) return child;
    }
    return null;
  }
}
