// Stand-in for the host IDE's proxy of a debuggee thread; holds only what this project calls.
package com.intellij.debugger.jdi;

import com.sun.jdi.ThreadReference;

public class ThreadReferenceProxyImpl {
  private final ThreadReference threadReference;

  public ThreadReferenceProxyImpl(ThreadReference threadReference) {
    this.threadReference = threadReference;
  }

  public ThreadReference getThreadReference() {
    return threadReference;
  }
}
