// Stand-in for the host IDE's breakpoint; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P extends XBreakpointProperties> {
  boolean isEnabled();

  XBreakpointType getType();

  P getProperties();

  XSourcePosition getSourcePosition();

  SuspendPolicy getSuspendPolicy();

  XExpression getConditionExpression();

  XExpression getLogExpressionObject();
}
