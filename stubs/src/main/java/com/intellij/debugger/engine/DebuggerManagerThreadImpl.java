// Stand-in for the host IDE's debugger manager thread; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.VirtualMachineProxyImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One thread per debug process that runs its commands in order. */
public class DebuggerManagerThreadImpl {
  private static final ThreadLocal<DebuggerManagerThreadImpl> ourCurrent = new ThreadLocal<>();

  private final VirtualMachineProxyImpl myVmProxy;
  private final ExecutorService myExecutor;

  public DebuggerManagerThreadImpl(VirtualMachineProxyImpl vmProxy) {
    myVmProxy = vmProxy;
    myExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(() -> {
        ourCurrent.set(this);
        r.run();
      }, "DebuggerManagerThread");
      thread.setDaemon(true);
      return thread;
    });
  }

  public static DebuggerManagerThreadImpl getCurrentThread() {
    return ourCurrent.get();
  }

  public VirtualMachineProxyImpl getVmProxy() {
    return myVmProxy;
  }

  public ExecutorService getExecutor() {
    return myExecutor;
  }

  public void close() {
    myExecutor.shutdownNow();
  }
}
