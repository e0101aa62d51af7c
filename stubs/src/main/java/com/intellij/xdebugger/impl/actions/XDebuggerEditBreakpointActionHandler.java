// Stand-in for the host IDE's edit breakpoint handler; holds only what this project calls.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUIUtil;

import java.util.logging.Logger;

/** Edits the breakpoint with the selected placement on the caret line. */
public class XDebuggerEditBreakpointActionHandler extends DebuggerActionHandler {
  public static final ExtensionPointName<XDebuggerEditBreakpointActionHandler> EP_NAME =
    ExtensionPointName.create("com.intellij.xdebugger.editBreakpointActionHandler");

  protected XLineBreakpointVerticalPlacement getSelectedBreakpointPlacement() {
    return XLineBreakpointVerticalPlacement.ON_LINE;
  }

  private XBreakpointProxy findBreakpoint(Project project, Editor editor) {
    return XBreakpointUIUtil.findBreakpoint(project, editor.getDocument(), editor.getCaretModel().getLogicalPosition().line, getSelectedBreakpointPlacement());
  }

  @Override
  public boolean isEnabled(Project project, AnActionEvent event) {
    Editor editor = event.getData(CommonDataKeys.EDITOR);
    return editor != null && findBreakpoint(project, editor) != null;
  }

  @Override
  public void perform(Project project, AnActionEvent event) {
    Editor editor = event.getData(CommonDataKeys.EDITOR);
    XBreakpointProxy breakpoint = editor == null ? null : findBreakpoint(project, editor);
    if (breakpoint != null) editBreakpoint(project, editor, breakpoint);
  }

  /** The host shows its breakpoint settings popup here; no popup is shown by this stand-in, it only logs the request. */
  protected void editBreakpoint(Project project, Editor editor, XBreakpointProxy breakpoint) {
    Logger.getLogger("breakpoints").info("edit " + breakpoint);
  }
}
