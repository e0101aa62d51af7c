// Stand-in for the host IDE's line breakpoint; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.SourcePosition;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;

public abstract class LineBreakpoint<P> extends Breakpoint<P> {
  protected LineBreakpoint(Project project, XBreakpoint<?> xBreakpoint) {
    super(project, xBreakpoint);
  }

  public SourcePosition getSourcePosition() {
    return null;
  }
}
