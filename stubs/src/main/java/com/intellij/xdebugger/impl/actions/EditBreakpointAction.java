// Stand-in for the host IDE's edit breakpoint action; holds only what this project calls.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import java.util.ArrayList;
import java.util.List;

/** Edits the breakpoint at the caret line through the first handler that has one. */
public class EditBreakpointAction extends DumbAwareAction {
  private static List<XDebuggerEditBreakpointActionHandler> handlers() {
    List<XDebuggerEditBreakpointActionHandler> handlers = new ArrayList<>(XDebuggerEditBreakpointActionHandler.EP_NAME.getExtensionList());
    handlers.add(new XDebuggerEditBreakpointActionHandler());
    return handlers;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    if (e.getProject() == null) return;
    for (XDebuggerEditBreakpointActionHandler handler : handlers()) {
      if (handler.isEnabled(e.getProject(), e)) {
        handler.perform(e.getProject(), e);
        return;
      }
    }
  }
}
