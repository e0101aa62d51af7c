// Stand-in for the host IDE's line breakpoint; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.event.LocatableEvent;

import java.nio.file.Paths;

/**
 * Stops at the line of its editor breakpoint, in the class that the file's path under the project's base path names;
 * a breakpoint that logs its hit prints "Breakpoint reached at ..." with the thread's stack.
 */
public class LineBreakpoint<P> extends Breakpoint<P> {
  public LineBreakpoint(Project project, XBreakpoint<?> xBreakpoint) {
    super(project, xBreakpoint);
  }

  public SourcePosition getSourcePosition() {
    XSourcePosition position = getXBreakpoint() == null ? null : getXBreakpoint().getSourcePosition();
    return position == null ? null : SourcePosition.createFromLine((PsiFile)null, position.getLine());
  }

  @Override
  public String getDisplayName() {
    return "Line " + (getXBreakpoint().getSourcePosition().getLine() + 1);
  }

  @Override
  public String getEventMessage(LocatableEvent event) {
    Location location = event.location();
    return "Breakpoint reached at " + location.declaringType().name() + "." + location.method().name() +
           "(" + Paths.get(getXBreakpoint().getSourcePosition().getFile().getPath()).getFileName() + ":" + location.lineNumber() + ")";
  }

  @Override
  public void createRequest(DebugProcessImpl debugProcess) {
    String path = Paths.get(myProject.getBasePath()).relativize(Paths.get(getXBreakpoint().getSourcePosition().getFile().getPath())).toString();
    createOrWaitPrepare(debugProcess, path.substring(0, path.length() - ".java".length()).replace('/', '.'));
  }

  @Override
  public void createRequestForPreparedClass(DebugProcessImpl debugProcess, ReferenceType classType) {
    for (Location location : debugProcess.getPositionManager().locationsOfLine(classType, getSourcePosition())) {
      debugProcess.getRequestsManager().enableRequest(debugProcess.getRequestsManager().createBreakpointRequest(this, location));
    }
  }
}
