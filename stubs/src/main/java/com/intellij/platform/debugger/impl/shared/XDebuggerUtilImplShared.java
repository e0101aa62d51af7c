// Stand-in for the host IDE's shared debugger utilities; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;

public final class XDebuggerUtilImplShared {
  private XDebuggerUtilImplShared() { }

  public static OpenFileDescriptor createOpenFileDescriptor(Project project, XSourcePosition position) {
    return new OpenFileDescriptor(project, position.getFile(), position.getOffset());
  }
}
