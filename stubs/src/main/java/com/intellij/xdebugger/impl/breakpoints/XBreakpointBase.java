// Stand-in for the host IDE's breakpoint; holds only what this project calls.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

public class XBreakpointBase<Self extends XBreakpoint<P>, P extends XBreakpointProperties, S extends BreakpointState>
  extends UserDataHolderBase implements XBreakpoint<P> {
  private final XBreakpointType myType;
  private final Project myProject;
  private final P myProperties;
  private final XSourcePosition mySourcePosition;
  private boolean myEnabled = true;
  private SuspendPolicy mySuspendPolicy = SuspendPolicy.ALL;
  private XExpression myCondition;
  private boolean myConditionEnabled = true;
  private XExpression myLogExpression;
  private boolean myLogMessage;
  private boolean myLogStack;

  /**
   * State lives in plain fields and the S parameter goes unused, while the real class keeps it in
   * a state object of type S.
   */
  public XBreakpointBase(XBreakpointType type, Project project, P properties, XSourcePosition sourcePosition) {
    myType = type;
    myProject = project;
    myProperties = properties;
    mySourcePosition = sourcePosition;
  }

  public Project getProject() {
    return myProject;
  }

  @Override
  public XBreakpointType getType() {
    return myType;
  }

  @Override
  public P getProperties() {
    return myProperties;
  }

  @Override
  public XSourcePosition getSourcePosition() {
    return mySourcePosition;
  }

  @Override
  public boolean isEnabled() {
    return myEnabled;
  }

  /**
   * Every setter here fires a change event even when the value is unchanged, while the real
   * breakpoint fires only when the value differs.
   */
  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
    emitBreakpointChanged();
  }

  @Override
  public SuspendPolicy getSuspendPolicy() {
    return mySuspendPolicy;
  }

  public void setSuspendPolicy(SuspendPolicy suspendPolicy) {
    mySuspendPolicy = suspendPolicy;
    emitBreakpointChanged();
  }

  @Override
  public XExpression getConditionExpression() {
    return myCondition;
  }

  public void setConditionExpression(XExpression condition) {
    myCondition = condition;
    emitBreakpointChanged();
  }

  public boolean isConditionEnabled() {
    return myConditionEnabled;
  }

  @Override
  public XExpression getLogExpressionObject() {
    return myLogExpression;
  }

  public void setLogExpressionObject(XExpression logExpression) {
    myLogExpression = logExpression;
    emitBreakpointChanged();
  }

  public boolean isLogMessage() {
    return myLogMessage;
  }

  public void setLogMessage(boolean logMessage) {
    myLogMessage = logMessage;
    emitBreakpointChanged();
  }

  public boolean isLogStack() {
    return myLogStack;
  }

  public void emitBreakpointChanged() {
    XDebuggerManager.getInstance(myProject).getBreakpointManager().fireBreakpointChanged(this);
  }
}
