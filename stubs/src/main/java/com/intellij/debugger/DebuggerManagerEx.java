// Stand-in for the host IDE's debugger manager (a project service); holds only what this project calls.
package com.intellij.debugger;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.PositionManagerImpl;
import com.intellij.debugger.impl.DebuggerManagerListener;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.ui.breakpoints.Breakpoint;
import com.intellij.debugger.ui.breakpoints.BreakpointManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebuggerManagerEx {
  private static final ExtensionPointName<PositionManagerFactory> POSITION_MANAGER_FACTORY =
    ExtensionPointName.create("com.intellij.debugger.positionManagerFactory");

  private final Project myProject;
  private final BreakpointManager myBreakpointManager;
  private final List<DebuggerSession> mySessions = new CopyOnWriteArrayList<>();
  private final List<DebuggerManagerListener> myListeners = new ArrayList<>();

  public DebuggerManagerEx(Project project) {
    myProject = project;
    myBreakpointManager = new BreakpointManager(project);
    for (String className : PluginManagerCore.getListenerClassNames(DebuggerManagerListener.class.getName())) {
      myListeners.add((DebuggerManagerListener)PluginManagerCore.instantiate(className, project));
    }
  }

  /**
   * Starts a debugger session over a launched, still suspended debuggee and tells the listeners; the caller resumes
   * the debuggee. When the debuggee ends, the session is detached and removed.
   */
  public DebuggerSession attachVirtualMachine(String sessionName, VirtualMachine vm, ExecutionResult executionResult) throws Exception {
    DebugProcessImpl process = new DebugProcessImpl(myProject, vm, executionResult);
    process.setPositionManager(new PositionManagerImpl(process));
    for (PositionManagerFactory factory : POSITION_MANAGER_FACTORY.getExtensionList()) factory.createPositionManager(process);
    DebuggerSession session = new DebuggerSession(sessionName, process);
    for (DebuggerManagerListener listener : myListeners) listener.sessionCreated(session);
    process.startEventDispatch(() -> {
      for (DebuggerManagerListener listener : myListeners) listener.sessionDetached(session);
      mySessions.remove(session);
      for (DebuggerManagerListener listener : myListeners) listener.sessionRemoved(session);
    });
    process.setAttached();
    for (DebuggerManagerListener listener : myListeners) listener.sessionAttached(session);
    process.getManagerThread().getExecutor().submit(() -> {
      for (Breakpoint<?> breakpoint : myBreakpointManager.getBreakpoints()) breakpoint.createRequest(process);
    });
    // the requests the listeners asked for are in place once the manager thread has run their commands
    process.getManagerThread().getExecutor().submit(() -> { }).get();
    return session;
  }

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return project.getService(DebuggerManagerEx.class);
  }

  public BreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  /** The live sessions; a session adds itself when created. */
  public List<DebuggerSession> getSessions() {
    return mySessions;
  }
}
