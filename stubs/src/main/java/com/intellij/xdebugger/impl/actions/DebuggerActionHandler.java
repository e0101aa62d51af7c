// Stand-in for the host IDE's debugger action handler; holds only what this project calls.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

public abstract class DebuggerActionHandler {
  public abstract void perform(Project project, AnActionEvent event);

  public abstract boolean isEnabled(Project project, AnActionEvent event);
}
