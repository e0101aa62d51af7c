// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class XDebuggerUtil {
  private static XDebuggerUtil ourInstance = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return ourInstance;
  }

  /** Installs the PSI lookup that a test or example supplies. */
  public static void setInstance(XDebuggerUtil instance) {
    ourInstance = instance;
  }

  /** The element of the file's PSI at the offset; in a Java file, the Java element past the line's leading blanks. */
  public PsiElement findContextElement(VirtualFile virtualFile, int offset, Project project, boolean checkXml) {
    if (virtualFile == null) return null;
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    if (virtualFile.getName().endsWith(".java")) {
      CharSequence text = document.getCharsSequence();
      while (offset >= 0 && offset < text.length() && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) offset++;
      return new PsiJavaFileImpl(project, virtualFile, document).findElementAt(offset);
    }
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    return file == null ? null : file.findElementAt(offset);
  }

  public XSourcePosition createPositionByOffset(VirtualFile file, int offset) {
    return XSourcePositionImpl.createByOffset(file, offset);
  }

  public XSourcePosition createPosition(VirtualFile file, int line) {
    return XSourcePositionImpl.create(file, line);
  }

  /** The project's open editor of the file, or a new one, with the caret at the offset. */
  public Editor openTextEditor(OpenFileDescriptor descriptor) {
    var document = FileDocumentManager.getInstance().getDocument(descriptor.getFile());
    Editor editor = null;
    for (Editor open : EditorFactory.getInstance().getAllEditors()) {
      if (open.getDocument() == document && open.getProject() == descriptor.getProject()) editor = open;
    }
    if (editor == null) editor = EditorFactory.getInstance().createEditor(document, descriptor.getProject());
    editor.getCaretModel().moveToOffset(descriptor.getOffset());
    editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
    return editor;
  }
}
