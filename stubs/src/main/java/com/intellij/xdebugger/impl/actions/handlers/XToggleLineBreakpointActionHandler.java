// Stand-in for the host IDE's toggle line breakpoint handler; holds only what this project calls.
package com.intellij.xdebugger.impl.actions.handlers;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointManagerProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointTypeProxy;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler;

import java.util.List;

/** Removes the breakpoints with the placement on the caret line, or adds one; between lines it does not suspend. */
public class XToggleLineBreakpointActionHandler extends DebuggerActionHandler {
  private final boolean myTemporary;
  private final XLineBreakpointVerticalPlacement myPlacement;

  public XToggleLineBreakpointActionHandler(boolean temporary, XLineBreakpointVerticalPlacement placement) {
    myTemporary = temporary;
    myPlacement = placement;
  }

  @Override
  public boolean isEnabled(Project project, AnActionEvent event) {
    Editor editor = event.getData(CommonDataKeys.EDITOR);
    return editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null;
  }

  @Override
  public void perform(Project project, AnActionEvent event) {
    if (!isEnabled(project, event)) return;
    Editor editor = event.getData(CommonDataKeys.EDITOR);
    VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
    int line = editor.getCaretModel().getLogicalPosition().line;
    XBreakpointManagerProxy manager = XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project);
    List<XLineBreakpointProxy> existing = manager.findBreakpointsAtLine(null, file, line, myPlacement);
    if (!existing.isEmpty()) {
      for (XLineBreakpointProxy breakpoint : existing) manager.removeBreakpoint(breakpoint);
      return;
    }
    SuspendPolicy suspendPolicy = myPlacement == XLineBreakpointVerticalPlacement.INTER_LINE ? SuspendPolicy.NONE : SuspendPolicy.ALL;
    // The temporary flag is never read, so the breakpoint added is always an ordinary one, while
    // the real handler makes it temporary when the flag is set.
    manager.addLineBreakpoint(XLineBreakpointTypeProxy.LINE, file, line, myPlacement, suspendPolicy);
  }
}
