// Stand-in for the host IDE's debugger manager thread; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.sun.jdi.VMDisconnectedException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One thread per debug process that runs its commands in order. */
public class DebuggerManagerThreadImpl {
  private static final Logger LOG = Logger.getInstance(DebuggerManagerThreadImpl.class);
  private static final ThreadLocal<DebuggerManagerThreadImpl> ourCurrent = new ThreadLocal<>();
  private static final ThreadLocal<DebuggerCommandImpl> ourCurrentCommand = new ThreadLocal<>();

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

  public static void assertIsManagerThread() {
    if (ourCurrent.get() == null) throw new IllegalStateException("Should be invoked in manager thread");
  }

  public static DebuggerCommandImpl getCurrentCommand() {
    return ourCurrentCommand.get();
  }

  public VirtualMachineProxyImpl getVmProxy() {
    return myVmProxy;
  }

  public ExecutorService getExecutor() {
    return myExecutor;
  }

  public void schedule(DebuggerCommandImpl command) {
    myExecutor.execute(() -> invokeNow(command));
  }

  /** Runs the command at once when called on this thread, otherwise schedules it. */
  public void invokeNow(DebuggerCommandImpl command) {
    if (ourCurrent.get() != this) {
      schedule(command);
      return;
    }
    DebuggerCommandImpl previous = ourCurrentCommand.get();
    ourCurrentCommand.set(command);
    try {
      command.run();
    }
    catch (VMDisconnectedException e) {
      // the debuggee ended while the command ran, as when a daemon thread stood at a breakpoint as it exited
    }
    catch (Exception e) {
      LOG.error("Debugger command failed", e);
    }
    finally {
      ourCurrentCommand.set(previous);
    }
  }

  public void close() {
    myExecutor.shutdownNow();
  }
}
