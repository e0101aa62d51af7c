// Stand-in for the host IDE's hot swap progress; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.openapi.project.Project;

public abstract class HotSwapProgress {
  private final Project myProject;

  public HotSwapProgress(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public abstract void addMessage(DebuggerSession session, int type, String text);

  public abstract void setText(String text);

  public abstract void setTitle(String title);

  public abstract void setFraction(double v);

  public void setDebuggerSession(DebuggerSession session) { }
}
