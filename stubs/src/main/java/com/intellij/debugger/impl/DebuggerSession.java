// Stand-in for the host IDE's debugger session; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.openapi.project.Project;

public class DebuggerSession {
  private final String mySessionName;
  private final DebugProcessImpl myDebugProcess;

  public DebuggerSession(String sessionName, DebugProcessImpl debugProcess) {
    mySessionName = sessionName;
    myDebugProcess = debugProcess;
    debugProcess.setSession(this);
    DebuggerManagerEx.getInstanceEx(debugProcess.getProject()).getSessions().add(this);
  }

  public String getSessionName() {
    return mySessionName;
  }

  public DebugProcessImpl getProcess() {
    return myDebugProcess;
  }

  public Project getProject() {
    return myDebugProcess.getProject();
  }

  public boolean isAttached() {
    return myDebugProcess.isAttached();
  }
}
