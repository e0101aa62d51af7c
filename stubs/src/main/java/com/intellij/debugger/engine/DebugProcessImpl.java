// Stand-in for the host IDE's debug process; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.intellij.execution.ExecutionResult;
import com.intellij.openapi.project.Project;
import com.sun.jdi.VirtualMachine;

/** A debug process over one JDI connection. */
public class DebugProcessImpl {
  private final Project myProject;
  private final VirtualMachineProxyImpl myVirtualMachineProxy;
  private final DebuggerManagerThreadImpl myManagerThread;

  public DebugProcessImpl(Project project, VirtualMachine virtualMachine, ExecutionResult executionResult) {
    myProject = project;
    myVirtualMachineProxy = new VirtualMachineProxyImpl(this, virtualMachine);
    myManagerThread = new DebuggerManagerThreadImpl(myVirtualMachineProxy);
  }

  public Project getProject() {
    return myProject;
  }

  public VirtualMachineProxyImpl getVirtualMachineProxy() {
    return myVirtualMachineProxy;
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    return myManagerThread;
  }

  /** Ends the manager thread and detaches from the debuggee, or ends it when {@code forceTerminate}. */
  public void stop(boolean forceTerminate) {
    myManagerThread.close();
    if (forceTerminate) myVirtualMachineProxy.getVirtualMachine().exit(0);
    else myVirtualMachineProxy.getVirtualMachine().dispose();
  }
}
