// Stand-in for the host IDE's debugger manager (a project service); holds only what this project calls.
package com.intellij.debugger;

import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.ui.breakpoints.BreakpointManager;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebuggerManagerEx {
  private final BreakpointManager myBreakpointManager;
  private final List<DebuggerSession> mySessions = new CopyOnWriteArrayList<>();

  public DebuggerManagerEx(Project project) {
    myBreakpointManager = new BreakpointManager(project);
  }

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return project.getService(DebuggerManagerEx.class);
  }

  public BreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  /** The live sessions; a session adds itself when created. */
  public List<DebuggerSession> getSessions() {
    return mySessions;
  }
}
