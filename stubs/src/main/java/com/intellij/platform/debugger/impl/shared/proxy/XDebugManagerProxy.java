// Stand-in for the host IDE's frontend debug manager; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

import com.intellij.openapi.project.Project;

public class XDebugManagerProxy {
  private static final XDebugManagerProxy ourInstance = new XDebugManagerProxy();

  public static XDebugManagerProxy getInstance() {
    return ourInstance;
  }

  public XBreakpointManagerProxy getBreakpointManagerProxy(Project project) {
    return project.getService(XBreakpointManagerProxy.class);
  }
}
