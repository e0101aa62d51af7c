// Stand-in for the host IDE's debug process; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.PositionManager;
import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.debugger.engine.events.SuspendContextCommandImpl;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.debugger.requests.Requestor;
import com.intellij.debugger.ui.breakpoints.FilteredRequestor;
import com.intellij.debugger.engine.evaluation.EvaluationContext;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.intellij.execution.ExecutionResult;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.xdebugger.XDebugProcess;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A debug process over one JDI connection. */
public class DebugProcessImpl extends UserDataHolderBase implements DebugProcess {
  private final Project myProject;
  private final VirtualMachineProxyImpl myVirtualMachineProxy;
  private final RequestManagerImpl myRequestManager;
  private final DebuggerManagerThreadImpl myManagerThread;
  private final SuspendManager mySuspendManager = new SuspendManager();
  private final List<DebugProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final ExecutionResult myExecutionResult;
  private PositionManager myPositionManager;
  private DebuggerSession mySession;
  private XDebugProcess myXDebugProcess;
  private volatile boolean myAttached;
  private volatile boolean myBreakpointsMuted;
  private Method myBreakpointCheckEnterMethod;
  private Method myBreakpointCheckDoneMethod;

  public DebugProcessImpl(Project project, VirtualMachine virtualMachine, ExecutionResult executionResult) {
    myProject = project;
    myVirtualMachineProxy = new VirtualMachineProxyImpl(this, virtualMachine);
    myRequestManager = new RequestManagerImpl(myVirtualMachineProxy);
    myManagerThread = new DebuggerManagerThreadImpl(myVirtualMachineProxy);
    myExecutionResult = executionResult;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public DebuggerSession getSession() {
    return mySession;
  }

  public void setSession(DebuggerSession session) {
    mySession = session;
  }

  public XDebugProcess getXdebugProcess() {
    return myXDebugProcess;
  }

  public void setXDebugProcess(XDebugProcess xDebugProcess) {
    myXDebugProcess = xDebugProcess;
  }

  public VirtualMachineProxyImpl getVirtualMachineProxy() {
    return myVirtualMachineProxy;
  }

  public RequestManagerImpl getRequestsManager() {
    return myRequestManager;
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    return myManagerThread;
  }

  public SuspendManager getSuspendManager() {
    return mySuspendManager;
  }

  public PositionManager getPositionManager() {
    return myPositionManager;
  }

  public void setPositionManager(PositionManager positionManager) {
    myPositionManager = positionManager;
  }

  public ExecutionResult getExecutionResult() {
    return myExecutionResult;
  }

  /** The context of the latest pause, or an empty one when running. */
  public DebuggerContextImpl getDebuggerContext() {
    SuspendContextImpl context = SuspendManagerUtil.getContextForEvaluation(mySuspendManager);
    return DebuggerContextImpl.createDebuggerContext(mySession, context, context == null ? null : context.getThread(), context == null ? null : context.getFrameProxy());
  }

  public boolean isAttached() {
    return myAttached;
  }

  /** Marks the process attached and tells the listeners. */
  public void setAttached() {
    myAttached = true;
    for (DebugProcessListener listener : myListeners) listener.processAttached(this);
  }

  /** Tells the listeners about a pause. */
  public void firePaused(SuspendContextImpl suspendContext) {
    for (DebugProcessListener listener : myListeners) listener.paused(suspendContext);
  }

  @Override
  public void addDebugProcessListener(DebugProcessListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeDebugProcessListener(DebugProcessListener listener) {
    myListeners.remove(listener);
  }

  public boolean areBreakpointsMuted() {
    return myBreakpointsMuted;
  }

  public void setBreakpointsMuted(boolean muted) {
    myBreakpointsMuted = muted;
  }

  public boolean canRedefineClasses() {
    return myVirtualMachineProxy.getVirtualMachine().canRedefineClasses();
  }

  public boolean isEvaluationPossible(SuspendContextImpl suspendContext) {
    return suspendContext != null && !suspendContext.isResumed() && suspendContext.getThread() != null;
  }

  public ReferenceType findLoadedClass(SuspendContextImpl context, String className, ClassLoaderReference classLoader) {
    for (ReferenceType type : findLoadedClasses(context, className)) {
      if (classLoader == null || classLoader.equals(type.classLoader())) return type;
    }
    return null;
  }

  public List<ReferenceType> findLoadedClasses(SuspendContextImpl context, String className) {
    return new ArrayList<>(myVirtualMachineProxy.classesByName(className));
  }

  /** A loaded class, else one loaded through Class.forName in the context's class loader. */
  public ReferenceType findClass(EvaluationContext evaluationContext, String className, ClassLoaderReference classLoader) {
    ReferenceType loaded = findLoadedClass(null, className, classLoader);
    if (loaded != null || evaluationContext == null) return loaded;
    try {
      ClassType classClass = (ClassType)myVirtualMachineProxy.classesByName("java.lang.Class").get(0);
      Method forName = classClass.concreteMethodByName("forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
      List<Value> args = List.of(myVirtualMachineProxy.mirrorOf(className), myVirtualMachineProxy.mirrorOf(true), classLoader);
      Value result = invokeMethod(evaluationContext, classClass, forName, args);
      return result instanceof com.sun.jdi.ClassObjectReference ? ((com.sun.jdi.ClassObjectReference)result).reflectedType() : null;
    }
    catch (Exception e) {
      return null;
    }
  }

  public Value invokeMethod(EvaluationContext evaluationContext, ClassType classType, Method method, List<? extends Value> args) throws Exception {
    SuspendContextImpl suspendContext = ((EvaluationContextImpl)evaluationContext).getSuspendContext();
    return classType.invokeMethod(suspendContext.getThread().getThreadReference(), method, args, ObjectReference.INVOKE_SINGLE_THREADED);
  }

  /** The agent methods that mark a breakpoint check in progress; events inside such a check are for the agent's own use. */
  public void setIsUnderBreakpointCheckFn(Method enterMethod, Method doneMethod) {
    myBreakpointCheckEnterMethod = enterMethod;
    myBreakpointCheckDoneMethod = doneMethod;
  }

  /** Ends the manager thread and detaches from the debuggee, or ends it when {@code forceTerminate}. */
  public void stop(boolean forceTerminate) {
    myManagerThread.close();
    if (forceTerminate) myVirtualMachineProxy.getVirtualMachine().exit(0);
    else myVirtualMachineProxy.getVirtualMachine().dispose();
  }

  /**
   * Hands the debuggee's events to their requestors on the manager thread, until the debuggee ends; then runs
   * {@code onDetached}. The start event is left suspended for the caller to resume the debuggee when it is ready.
   */
  public void startEventDispatch(Runnable onDetached) {
    Thread thread = new Thread(() -> {
      try {
        while (true) {
          EventSet events = myVirtualMachineProxy.getVirtualMachine().eventQueue().remove();
          boolean resume = true;
          for (Event event : events) {
            if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) return;
            if (event instanceof VMStartEvent) resume = false;
            Requestor requestor = RequestManagerImpl.findRequestor(event.request());
            if (event instanceof ClassPrepareEvent && requestor instanceof ClassPrepareRequestor) {
              resume = false;
              myManagerThread.schedule(new DebuggerCommandImpl() {
                @Override
                protected void action() {
                  ((ClassPrepareRequestor)requestor).processClassPrepare(DebugProcessImpl.this, ((ClassPrepareEvent)event).referenceType());
                  events.resume();
                }
              });
            }
            else if (event instanceof LocatableEvent && requestor instanceof FilteredRequestor) {
              resume = false;
              SuspendContextImpl context = new SuspendContextImpl(this, events.suspendPolicy(),
                                                                  myVirtualMachineProxy.getThreadReferenceProxy(((LocatableEvent)event).thread()));
              myManagerThread.schedule(new SuspendContextCommandImpl(context) {
                @Override
                public void contextAction(SuspendContextImpl suspendContext) throws Exception {
                  mySuspendManager.add(suspendContext);
                  if (((FilteredRequestor)requestor).processLocatableEvent(this, (LocatableEvent)event)) {
                    firePaused(suspendContext);
                  }
                  else {
                    mySuspendManager.remove(suspendContext);
                    suspendContext.resume();
                  }
                }
              });
            }
          }
          if (resume) events.resume();
        }
      }
      catch (InterruptedException | VMDisconnectedException e) {
        // the debuggee is gone
      }
      finally {
        myAttached = false;
        onDetached.run();
      }
    }, "DebugProcessEvents");
    thread.setDaemon(true);
    thread.start();
  }
}
