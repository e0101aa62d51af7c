// Stand-in for the host IDE's filtered requestor; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.engine.events.SuspendContextCommandImpl;
import com.intellij.debugger.requests.Requestor;
import com.sun.jdi.event.LocatableEvent;

public interface FilteredRequestor extends Requestor {
  String getSuspendPolicy();

  /** True to stop at the event; false to resume. */
  boolean processLocatableEvent(SuspendContextCommandImpl action, LocatableEvent event) throws Exception;

  default boolean shouldIgnoreThreadFiltering() {
    return false;
  }
}
