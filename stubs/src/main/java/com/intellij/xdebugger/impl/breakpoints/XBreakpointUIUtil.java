// Stand-in for the host IDE's breakpoint UI utilities; holds only what this project calls.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;

import java.util.List;

public final class XBreakpointUIUtil {
  private XBreakpointUIUtil() { }

  /** A breakpoint of any type on the line of the document's file with that placement. */
  public static XBreakpointProxy findBreakpoint(Project project, Document document, int line, XLineBreakpointVerticalPlacement placement) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    if (file == null) return null;
    List<XLineBreakpointProxy> found = XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project).findBreakpointsAtLine(null, file, line, placement);
    return found.isEmpty() ? null : found.get(0);
  }
}
