// Stand-in for the host IDE's debugger manager of a project; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;

public class XDebuggerManager {
  private final XBreakpointManager myBreakpointManager;
  private volatile XDebugSession currentSession;

  public XDebuggerManager(Project project) {
    myBreakpointManager = new XBreakpointManager(project);
  }

  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  public XDebugSession getCurrentSession() {
    return currentSession;
  }

  public void setCurrentSession(XDebugSession session) {
    currentSession = session;
  }
}
