// Stand-in for the host IDE's virtual machine proxy; holds only what this project calls.
package com.intellij.debugger.jdi;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualMachineProxyImpl {
  private final DebugProcessImpl myDebugProcess;
  private final VirtualMachine myVirtualMachine;
  private final Map<ThreadReference, ThreadReferenceProxyImpl> myThreads = new ConcurrentHashMap<>();

  public VirtualMachineProxyImpl(DebugProcessImpl debugProcess, VirtualMachine virtualMachine) {
    myDebugProcess = debugProcess;
    myVirtualMachine = virtualMachine;
  }

  public DebugProcessImpl getDebugProcess() {
    return myDebugProcess;
  }

  public VirtualMachine getVirtualMachine() {
    return myVirtualMachine;
  }

  public ThreadReferenceProxyImpl getThreadReferenceProxy(ThreadReference thread) {
    return thread == null ? null : myThreads.computeIfAbsent(thread, t -> new ThreadReferenceProxyImpl(this, t));
  }

  public List<ReferenceType> classesByName(String name) {
    return myVirtualMachine.classesByName(name);
  }

  public List<ThreadReference> allThreads() {
    // Gives raw JDI threads; the IDE's proxy returns them as thread proxies.
    return myVirtualMachine.allThreads();
  }

  public LongValue mirrorOf(long value) {
    return myVirtualMachine.mirrorOf(value);
  }

  public BooleanValue mirrorOf(boolean value) {
    return myVirtualMachine.mirrorOf(value);
  }

  public StringReference mirrorOf(String value) {
    return myVirtualMachine.mirrorOf(value);
  }

  public String version() {
    return myVirtualMachine.version();
  }

  public boolean canPopFrames() {
    return myVirtualMachine.canPopFrames();
  }

  public void suspend() {
    // Only forwards to JDI; the IDE's proxy also counts the pauses and clears its caches.
    myVirtualMachine.suspend();
  }

  public void resume() {
    myVirtualMachine.resume();
  }
}
