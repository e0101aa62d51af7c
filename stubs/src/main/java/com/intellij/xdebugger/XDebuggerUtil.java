// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiJavaFileImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class XDebuggerUtil {
  private static final XDebuggerUtil ourInstance = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return ourInstance;
  }

  /** The element of the Java file at the offset, past the line's leading blanks; null when the file can't be read. */
  public PsiElement findContextElement(VirtualFile virtualFile, int offset, Project project, boolean checkXml) {
    String text;
    try {
      text = Files.readString(Path.of(virtualFile.getPath()));
    }
    catch (IOException e) {
      return null;
    }
    while (offset >= 0 && offset < text.length() && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) offset++;
    return new PsiJavaFileImpl(project, virtualFile, new DocumentImpl(text)).findElementAt(offset);
  }
}
