// Stand-in for the host IDE's JVM breakpoint; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.events.SuspendContextCommandImpl;
import com.intellij.debugger.memory.utils.StackFrameItem;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.debugger.settings.DebuggerSettings;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.ExecutionResult;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.event.LocatableEvent;

import java.util.List;

public abstract class Breakpoint<P> implements FilteredRequestor, ClassPrepareRequestor {
  public static final Key<Object> LOGGING_BREAKPOINT_OUTPUT_TYPE = new ProcessOutputType("logging breakpoint", ProcessOutputType.STDOUT);

  protected final Project myProject;
  private final XBreakpoint<?> myXBreakpoint;
  private String mySuspendPolicy = DebuggerSettings.SUSPEND_ALL;

  protected Breakpoint(Project project, XBreakpoint<?> xBreakpoint) {
    myProject = project;
    myXBreakpoint = xBreakpoint;
  }

  public XBreakpoint<?> getXBreakpoint() {
    return myXBreakpoint;
  }

  public boolean isEnabled() {
    return myXBreakpoint == null || myXBreakpoint.isEnabled();
  }

  @Override
  public String getSuspendPolicy() {
    return mySuspendPolicy;
  }

  public void setSuspendPolicy(String policy) {
    mySuspendPolicy = policy;
  }

  public abstract String getDisplayName();

  public abstract String getEventMessage(LocatableEvent event);

  public abstract void createRequest(DebugProcessImpl debugProcess);

  public abstract void createRequestForPreparedClass(DebugProcessImpl debugProcess, ReferenceType classType);

  /** Creates the request now when the class is loaded, otherwise when it is prepared. */
  protected void createOrWaitPrepare(DebugProcessImpl debugProcess, String className) {
    for (ReferenceType type : debugProcess.getVirtualMachineProxy().classesByName(className)) {
      if (type.isPrepared()) {
        createRequestForPreparedClass(debugProcess, type);
        return;
      }
    }
    debugProcess.getRequestsManager().createClassPrepareRequest(this, className).enable();
  }

  @Override
  public void processClassPrepare(DebugProcess debugProcess, ReferenceType classType) {
    createRequestForPreparedClass((DebugProcessImpl)debugProcess, classType);
  }

  @Override
  public boolean processLocatableEvent(SuspendContextCommandImpl action, LocatableEvent event) throws Exception {
    return true;
  }

  /** Tells the log message listeners, then prints the message to the debuggee's output. */
  public static void printLoggingBreakpointMessage(Breakpoint<?> breakpoint, DebugProcessImpl debugProcess, String message, List<StackFrameItem> stack) {
    for (BreakpointLogMessageListener listener : DebuggerManagerEx.getInstanceEx(debugProcess.getProject()).getBreakpointManager().getLogMessageListeners()) {
      listener.onLogMessage(breakpoint, message, debugProcess, stack);
    }
    ExecutionResult result = debugProcess.getExecutionResult();
    if (result != null && result.getProcessHandler() != null) result.getProcessHandler().notifyTextAvailable(message, LOGGING_BREAKPOINT_OUTPUT_TYPE);
    else System.out.print(message);
  }
}
