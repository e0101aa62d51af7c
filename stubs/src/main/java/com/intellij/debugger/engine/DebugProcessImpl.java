// Stand-in for the host IDE's debug process; holds only what this project calls.
package com.intellij.debugger.engine;

import com.sun.jdi.VirtualMachine;

/**
 * One debuggee VM and the single thread that talks to it.
 */
public class DebugProcessImpl {
  private final VirtualMachine virtualMachine;
  private final DebuggerManagerThreadImpl managerThread = new DebuggerManagerThreadImpl();

  public DebugProcessImpl(VirtualMachine virtualMachine) {
    this.virtualMachine = virtualMachine;
  }

  public VirtualMachine getVirtualMachine() {
    return virtualMachine;
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    return managerThread;
  }

  /** Ends the manager thread and the debuggee. */
  public void stop() {
    managerThread.close();
    virtualMachine.exit(0);
  }
}
