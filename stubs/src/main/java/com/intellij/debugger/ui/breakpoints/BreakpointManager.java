// Stand-in for the host IDE's JVM breakpoint manager; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BreakpointManager {
  private static final Key<Breakpoint<?>> JAVA_BREAKPOINT = Key.create("JavaBreakpoint");

  private final List<Breakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();
  private final List<BreakpointLogMessageListener> myLogMessageListeners = new CopyOnWriteArrayList<>();

  /**
   * The project is ignored here, unlike in IntelliJ's manager, which keeps it.
   */
  public BreakpointManager(Project project) { }

  public static Breakpoint<?> getJavaBreakpoint(XBreakpoint<?> xBreakpoint) {
    return xBreakpoint instanceof com.intellij.openapi.util.UserDataHolder ? ((com.intellij.openapi.util.UserDataHolder)xBreakpoint).getUserData(JAVA_BREAKPOINT) : null;
  }

  /** Links a JVM breakpoint to its editor breakpoint. */
  public void addBreakpoint(Breakpoint<?> breakpoint) {
    myBreakpoints.add(breakpoint);
    if (breakpoint.getXBreakpoint() instanceof com.intellij.openapi.util.UserDataHolder) {
      ((com.intellij.openapi.util.UserDataHolder)breakpoint.getXBreakpoint()).putUserData(JAVA_BREAKPOINT, breakpoint);
    }
  }

  public List<Breakpoint<?>> getBreakpoints() {
    return new ArrayList<>(myBreakpoints);
  }

  /** The listener stays until the scope ends. */
  public void addLogMessageListener(CoroutineScope scope, BreakpointLogMessageListener listener) {
    myLogMessageListeners.add(listener);
    Job job = JobKt.getJob(scope.getCoroutineContext());
    job.invokeOnCompletion(cause -> {
      myLogMessageListeners.remove(listener);
      return kotlin.Unit.INSTANCE;
    });
  }

  public List<BreakpointLogMessageListener> getLogMessageListeners() {
    return myLogMessageListeners;
  }
}
