// Stand-in for the host IDE's frontend breakpoint; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

import com.intellij.openapi.project.Project;
import com.intellij.platform.debugger.impl.rpc.XBreakpointId;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;

public interface XBreakpointProxy {
  XBreakpointId getId();

  Project getProject();

  SuspendPolicy getSuspendPolicy();
}
