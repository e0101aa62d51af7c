// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.requests.Requestor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class DebuggerUtilsImpl {
  private static final Logger LOG = Logger.getInstance(DebuggerUtilsImpl.class);

  private DebuggerUtilsImpl() { }

  public static void logError(String message, Throwable t) {
    LOG.error(message, t);
  }

  /** No one is there to ask, so the debugger pauses, as the dialog's default does. */
  public static boolean askAboutPauseOnException(Project project, String breakpointName, String message, String title) {
    LOG.warn(title + ": " + breakpointName + ": " + message);
    return true;
  }

  public static String getRequestorStringForUser(Requestor requestor) {
    return String.valueOf(requestor);
  }
}
