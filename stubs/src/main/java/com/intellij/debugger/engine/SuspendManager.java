// Stand-in for the host IDE's suspend manager; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The suspend contexts not yet resumed, the latest last. */
public class SuspendManager {
  private final List<SuspendContextImpl> myContexts = new CopyOnWriteArrayList<>();

  public void add(SuspendContextImpl context) {
    myContexts.add(context);
  }

  public void remove(SuspendContextImpl context) {
    myContexts.remove(context);
  }

  public List<SuspendContextImpl> getPausedContexts() {
    myContexts.removeIf(SuspendContextImpl::isResumed);
    return myContexts;
  }

  public boolean isSuspended(ThreadReferenceProxyImpl thread) {
    for (SuspendContextImpl context : getPausedContexts()) {
      if (context.suspends(thread)) return true;
    }
    return false;
  }
}
