// Stand-in for the host IDE's frontend breakpoint manager; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.debugger.impl.frontend.FrontendXLineBreakpointAttachmentProvider;
import com.intellij.platform.debugger.impl.frontend.FrontendXLineBreakpointProxy;
import com.intellij.platform.debugger.impl.shared.XBreakpointInterLinePlacementDetector;
import com.intellij.platform.util.coroutines.ChildScopeKt;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The project's line breakpoints. Each gets a scope for its lifetime and the attachments of the
 * attachment providers, which hear of its changes; removing it cancels the scope.
 */
public class XBreakpointManagerProxy {
  private static final AtomicLong ourNextId = new AtomicLong();
  private final Project myProject;
  private final CoroutineScope myScope;
  private final List<FrontendXLineBreakpointProxy> myBreakpoints = new CopyOnWriteArrayList<>();

  public XBreakpointManagerProxy(Project project, CoroutineScope scope) {
    myProject = project;
    myScope = scope;
  }

  /** A breakpoint asked for on its line goes between lines when a placement detector says so. */
  public XLineBreakpointProxy addLineBreakpoint(XLineBreakpointTypeProxy type, VirtualFile file, int line,
                                                XLineBreakpointVerticalPlacement placement, SuspendPolicy suspendPolicy) {
    CoroutineScope scope = ChildScopeKt.childScope(myScope, "breakpoint", kotlin.coroutines.EmptyCoroutineContext.INSTANCE, true);
    FrontendXLineBreakpointProxy breakpoint =
      new FrontendXLineBreakpointProxy(myProject, new com.intellij.platform.debugger.impl.rpc.XBreakpointId(ourNextId.incrementAndGet()), type, file, line, placement, suspendPolicy, scope);
    if (placement == XLineBreakpointVerticalPlacement.ON_LINE) {
      for (XBreakpointInterLinePlacementDetector detector : XBreakpointInterLinePlacementDetector.EP_NAME.getExtensionList()) {
        if (detector.shouldBePlacedBetweenLines(breakpoint)) breakpoint.setVerticalPlacement(XLineBreakpointVerticalPlacement.INTER_LINE);
      }
    }
    myBreakpoints.add(breakpoint);
    for (FrontendXLineBreakpointAttachmentProvider provider : FrontendXLineBreakpointAttachmentProvider.EP_NAME.getExtensionList()) {
      breakpoint.addAttachment(provider.createAttachment(breakpoint, scope));
    }
    return breakpoint;
  }

  public void removeBreakpoint(XBreakpointProxy breakpoint) {
    if (!myBreakpoints.remove(breakpoint)) return;
    ((FrontendXLineBreakpointProxy)breakpoint).dispose();
  }

  /** Of the type (any type when null) on the line of the file with that placement. */
  public List<XLineBreakpointProxy> findBreakpointsAtLine(XLineBreakpointTypeProxy type, VirtualFile file, int line,
                                                         XLineBreakpointVerticalPlacement placement) {
    List<XLineBreakpointProxy> result = new ArrayList<>();
    for (XLineBreakpointProxy breakpoint : myBreakpoints) {
      if ((type == null || breakpoint.getType() == type) && file.equals(breakpoint.getFile()) && breakpoint.getLine() == line
          && breakpoint.getVerticalPlacement() == placement) {
        result.add(breakpoint);
      }
    }
    return result;
  }

  public List<XLineBreakpointProxy> getAllBreakpoints() {
    return new ArrayList<>(myBreakpoints);
  }
}
