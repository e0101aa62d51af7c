// Stand-in for the host IDE's breakpoint manager; holds only what this project calls.
package com.intellij.xdebugger.breakpoints;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the breakpoints and tells the project's breakpoint listeners of their changes. */
public class XBreakpointManager {
  private final Project myProject;
  private final List<XBreakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();
  private List<XBreakpointListener<XBreakpoint<?>>> myListeners;

  public XBreakpointManager(Project project) {
    myProject = project;
  }

  public XBreakpoint<?>[] getAllBreakpoints() {
    return myBreakpoints.toArray(new XBreakpoint<?>[0]);
  }

  public void addBreakpoint(XBreakpoint<?> breakpoint) {
    myBreakpoints.add(breakpoint);
    for (XBreakpointListener<XBreakpoint<?>> listener : listeners()) listener.breakpointAdded(breakpoint);
  }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    if (!myBreakpoints.remove(breakpoint)) return;
    for (XBreakpointListener<XBreakpoint<?>> listener : listeners()) listener.breakpointRemoved(breakpoint);
  }

  public void fireBreakpointChanged(XBreakpoint<?> breakpoint) {
    for (XBreakpointListener<XBreakpoint<?>> listener : listeners()) listener.breakpointChanged(breakpoint);
  }

  /**
   * Listeners come only from class names declared for XBreakpointListener, instantiated once on
   * first use; the host publishes these events on the project's message bus, so run-time
   * subscribers are reached too.
   */
  @SuppressWarnings("unchecked")
  private synchronized List<XBreakpointListener<XBreakpoint<?>>> listeners() {
    if (myListeners == null) {
      myListeners = new ArrayList<>();
      for (String className : PluginManagerCore.getListenerClassNames(XBreakpointListener.class.getName())) {
        myListeners.add((XBreakpointListener<XBreakpoint<?>>)PluginManagerCore.instantiate(className, myProject));
      }
    }
    return myListeners;
  }
}
