// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.xdebugger.XSourcePosition;

import java.util.logging.Logger;

public final class XDebuggerUtilImpl {
  private static final Logger LOG = Logger.getLogger("navigation");

  private XDebuggerUtilImpl() { }

  /** No editor opens here: navigating writes "navigate <file>:<1-based line>" to the "navigation" java.util.logging logger. */
  public static Navigatable createNavigatable(Project project, XSourcePosition position) {
    return requestFocus -> LOG.info("navigate " + position.getFile().getPath() + ":" + (position.getLine() + 1));
  }
}
