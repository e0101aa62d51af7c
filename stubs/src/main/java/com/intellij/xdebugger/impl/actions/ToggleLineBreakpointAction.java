// Stand-in for the host IDE's toggle line breakpoint action; holds only what this project calls.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import com.intellij.xdebugger.impl.DebuggerSupport;
import com.intellij.xdebugger.impl.actions.handlers.XToggleLineBreakpointActionHandler;

import javax.swing.Icon;

/** Toggles a breakpoint at the caret line of the event's editor through the handler. */
public class ToggleLineBreakpointAction extends DumbAwareAction {
  protected DebuggerActionHandler getHandler(DebuggerSupport debuggerSupport) {
    return new XToggleLineBreakpointActionHandler(false, getExpectedVerticalPlacement());
  }

  public Icon getTouchbarIcon() {
    return null;
  }

  public XLineBreakpointVerticalPlacement getExpectedVerticalPlacement() {
    return XLineBreakpointVerticalPlacement.ON_LINE;
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null && getHandler(DebuggerSupport.INSTANCE).isEnabled(e.getProject(), e));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    if (e.getProject() != null) getHandler(DebuggerSupport.INSTANCE).perform(e.getProject(), e);
  }
}
