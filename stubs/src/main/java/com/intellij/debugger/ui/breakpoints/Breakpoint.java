// Stand-in for the host IDE's JVM breakpoint; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.engine.events.SuspendContextCommandImpl;
import com.intellij.debugger.memory.utils.StackFrameItem;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.debugger.settings.DebuggerSettings;
import com.intellij.debugger.ui.impl.watch.CompilingEvaluator;
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.ExecutionResult;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.openapi.util.Key;
import com.intellij.psi.JavaCodeFragmentFactory;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.LocatableEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Breakpoint<P> implements FilteredRequestor, ClassPrepareRequestor {
  private static final Logger LOG = Logger.getInstance(Breakpoint.class);
  private static final AtomicInteger ourEvaluations = new AtomicInteger();
  public static final Key<Object> LOGGING_BREAKPOINT_OUTPUT_TYPE = new ProcessOutputType("logging breakpoint", ProcessOutputType.STDOUT);

  protected final Project myProject;
  private final XBreakpoint<?> myXBreakpoint;
  /**
   * Kept apart from the editor breakpoint's own suspend policy and starting at suspend all,
   * whereas IntelliJ's Breakpoint reads its policy from the editor breakpoint.
   */
  private String mySuspendPolicy = DebuggerSettings.SUSPEND_ALL;

  protected Breakpoint(Project project, XBreakpoint<?> xBreakpoint) {
    myProject = project;
    myXBreakpoint = xBreakpoint;
  }

  public XBreakpoint<?> getXBreakpoint() {
    return myXBreakpoint;
  }

  public boolean isEnabled() {
    return myXBreakpoint == null || myXBreakpoint.isEnabled();
  }

  @Override
  public String getSuspendPolicy() {
    return mySuspendPolicy;
  }

  public void setSuspendPolicy(String policy) {
    mySuspendPolicy = policy;
  }

  public abstract String getDisplayName();

  public abstract String getEventMessage(LocatableEvent event);

  public abstract void createRequest(DebugProcessImpl debugProcess);

  public abstract void createRequestForPreparedClass(DebugProcessImpl debugProcess, ReferenceType classType);

  /** Creates the request now when the class is loaded, otherwise when it is prepared. */
  protected void createOrWaitPrepare(DebugProcessImpl debugProcess, String className) {
    for (ReferenceType type : debugProcess.getVirtualMachineProxy().classesByName(className)) {
      if (type.isPrepared()) {
        createRequestForPreparedClass(debugProcess, type);
        return;
      }
    }
    debugProcess.getRequestsManager().createClassPrepareRequest(this, className).enable();
  }

  @Override
  public void processClassPrepare(DebugProcess debugProcess, ReferenceType classType) {
    createRequestForPreparedClass((DebugProcessImpl)debugProcess, classType);
  }

  /**
   * Stops where the condition holds, having printed the hit's message and the log expression's value when the breakpoint
   * logs them; one whose expression cannot be evaluated stops.
   */
  @Override
  public boolean processLocatableEvent(SuspendContextCommandImpl action, LocatableEvent event) throws Exception {
    XBreakpointBase<?, ?, ?> xBreakpoint = (XBreakpointBase<?, ?, ?>)myXBreakpoint;
    try {
      // Only the condition is checked here, while IntelliJ's Breakpoint also applies the pass
      // count and the class and instance filters before it stops.
      if (xBreakpoint.isConditionEnabled() && xBreakpoint.getConditionExpression() != null &&
          !((BooleanValue)evaluate(xBreakpoint.getConditionExpression(), action, event)).value()) return false;
      List<StackFrameItem> stack = new ArrayList<>();
      for (StackFrame frame : event.thread().frames()) {
        Location location = frame.location();
        stack.add(new StackFrameItem(location.declaringType().name(), location.method().name(), location.lineNumber()));
      }
      DebugProcessImpl debugProcess = action.getSuspendContext().getDebugProcess();
      if (xBreakpoint.isLogMessage()) printLoggingBreakpointMessage(this, debugProcess, getEventMessage(event) + "\n", stack);
      if (xBreakpoint.getLogExpressionObject() != null) {
        Value value = evaluate(xBreakpoint.getLogExpressionObject(), action, event);
        if (value instanceof ObjectReference && !(value instanceof StringReference)) {
          Method toString = ((ObjectReference)value).referenceType().methodsByName("toString", "()Ljava/lang/String;").get(0);
          value = ((ObjectReference)value).invokeMethod(event.thread(), toString, List.of(), ObjectReference.INVOKE_SINGLE_THREADED);
        }
        String text = value instanceof StringReference ? ((StringReference)value).value() : String.valueOf(value);
        printLoggingBreakpointMessage(this, debugProcess, text + "\n", stack);
      }
    }
    catch (Exception e) {
      LOG.warn("Cannot evaluate an expression of " + getDisplayName(), e);
      return true;
    }
    return xBreakpoint.getSuspendPolicy() != SuspendPolicy.NONE;
  }

  /**
   * Compiles the expression into a class of its own, defines it in the class loader of the event's class and calls it
   * with the frame's locals.
   */
  private Value evaluate(XExpression expression, SuspendContextCommandImpl action, LocatableEvent event) throws Exception {
    // Each evaluation here compiles a new class and defines it in the debuggee, whereas IntelliJ's
    // Breakpoint first tries its own interpreting evaluator.
    XSourcePosition position = myXBreakpoint.getSourcePosition();
    PsiElement context = XDebuggerUtil.getInstance().findContextElement(position.getFile(), position.getOffset(), myProject, false);
    String className = "Breakpoint$Evaluated$" + ourEvaluations.incrementAndGet();
    CompilingEvaluatorImpl evaluator = CompilingEvaluatorImpl.create(myProject, context, className, () ->
      JavaCodeFragmentFactory.getInstance(myProject).createCodeBlockCodeFragment(expression.getExpression(), context, true));
    DebugProcessImpl debugProcess = action.getSuspendContext().getDebugProcess();
    ClassLoaderReference classLoader = event.location().declaringType().classLoader();
    EvaluationContextImpl evaluationContext = new EvaluationContextImpl(action.getSuspendContext(), null);
    JavaSdkVersion version = JavaSdkVersion.fromVersionString(debugProcess.getVirtualMachineProxy().version());
    CompilingEvaluator.defineClassesForEvaluation(evaluator.compile(version), evaluationContext, debugProcess, classLoader, className, false);
    // a class just defined is not yet prepared, and so not yet listed: it is looked up through the class loader
    ClassType type = (ClassType)debugProcess.findClass(evaluationContext, className, classLoader);
    Method invoke = type.methodsByName("invoke").get(0);
    // read after the definition, which ran on the thread and so ended the frames read before it
    StackFrame frame = event.thread().frame(0);
    List<Value> arguments = new ArrayList<>();
    for (LocalVariable parameter : invoke.arguments()) arguments.add(frame.getValue(frame.visibleVariableByName(parameter.name())));
    return type.invokeMethod(event.thread(), invoke, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
  }

  /** Tells the log message listeners, then prints the message to the debuggee's output. */
  public static void printLoggingBreakpointMessage(Breakpoint<?> breakpoint, DebugProcessImpl debugProcess, String message, List<StackFrameItem> stack) {
    for (BreakpointLogMessageListener listener : DebuggerManagerEx.getInstanceEx(debugProcess.getProject()).getBreakpointManager().getLogMessageListeners()) {
      listener.onLogMessage(breakpoint, message, debugProcess, stack);
    }
    ExecutionResult result = debugProcess.getExecutionResult();
    if (result != null && result.getProcessHandler() != null) result.getProcessHandler().notifyTextAvailable(message, LOGGING_BREAKPOINT_OUTPUT_TYPE);
    else System.out.print(message);
  }
}
