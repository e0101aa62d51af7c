// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public abstract class XDebuggerUtil {
  private static XDebuggerUtil ourInstance;

  public static XDebuggerUtil getInstance() {
    return ourInstance;
  }

  /** Installs the PSI lookup that a test or example supplies. */
  public static void setInstance(XDebuggerUtil instance) {
    ourInstance = instance;
  }

  public abstract PsiElement findContextElement(VirtualFile virtualFile, int offset, Project project, boolean checkXml);
}
