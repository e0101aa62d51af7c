// Stand-in for the host IDE's debugger command; holds only what this project calls.
package com.intellij.debugger.engine.events;

public abstract class DebuggerCommandImpl {
  protected abstract void action() throws Exception;

  /** Runs the action on the calling (manager) thread. */
  public final void run() throws Exception {
    action();
  }
}
