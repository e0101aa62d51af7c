// Stand-in for the host IDE's debugger manager of a project; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

public class XDebuggerManager {
  private volatile XDebugSession currentSession;

  public XDebuggerManager(Project project) {
  }

  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XDebugSession getCurrentSession() {
    return currentSession;
  }

  public void setCurrentSession(XDebugSession session) {
    currentSession = session;
  }
}
