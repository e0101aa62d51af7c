// Stand-in for the host IDE's synthetic line breakpoint; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.openapi.project.Project;
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties;

/** A breakpoint of the debugger's own, with no breakpoint in the editor behind it. */
public abstract class SyntheticLineBreakpoint extends LineBreakpoint<JavaLineBreakpointProperties> implements SyntheticBreakpoint {
  protected SyntheticLineBreakpoint(Project project) {
    super(project, null);
  }
}
