/*
 * Registers one conditional line breakpoint with both breakpoint managers, starts the debuggee,
 * and waits for its first pause. The source folder is derived from where Steps was loaded, two
 * levels up and under src/main/java. The debuggee blocks on its input, so the pause listener is
 * attached before a newline releases it. A future carries the pause location and the value of y
 * from the debugger's thread back to main. Main then prints the console text and ends both JVMs.
 */
package examples.instrumentation;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessAdapterImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType;
import com.intellij.debugger.ui.breakpoints.LineBreakpoint;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.intellij.xdebugger.impl.breakpoints.BreakpointState;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import com.sun.jdi.StackFrame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties;

/**
 * Plays the host for breakpoint instrumentation (008_java): debugs {@link Steps} with a breakpoint on the line that
 * prints, under the condition {@code y > 5}. The condition is compiled into the debuggee's class when it loads, so the
 * debuggee stops only when the condition holds; prints where it stopped and what the debuggee printed until then.
 */
public class InstrumentationExample {
  public static void main(String[] args) throws Exception {
    // classes is the folder or jar that Steps was loaded from; the sources path assumes that
    // layout.
    File classes = new File(Steps.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File sources = new File(classes, "../../src/main/java").getCanonicalFile();
    ProjectImpl project = new ProjectImpl("instrumentation", sources.getPath());
    File steps = new File(sources, Steps.class.getName().replace('.', '/') + ".java");
    List<String> lines = Files.readAllLines(steps.toPath());
    // line ends as the zero-based index of the first line containing println; if no line matches,
    // get throws IndexOutOfBoundsException.
    int line = 0;
    while (!lines.get(line).contains("println")) line++;
    XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState> conditional =
      new XBreakpointBase<>(new JavaLineBreakpointType(), project, new JavaLineBreakpointProperties(),
                            XSourcePositionImpl.create(new VirtualFile(steps.getPath(), true), line));
    // y = x * 2 for x = 0..4 gives 0, 2, 4, 6, 8, so the condition first holds at x = 3, where y =
    // 6.
    conditional.setConditionExpression(new XExpressionImpl("y > 5", JavaLanguage.INSTANCE, "", EvaluationMode.EXPRESSION));
    // The same breakpoint goes to the Java debugger's manager wrapped as a LineBreakpoint and to
    // the platform's manager unwrapped.
    DebuggerManagerEx.getInstanceEx(project).getBreakpointManager().addBreakpoint(new LineBreakpoint<>(project, conditional));
    XDebuggerManager.getInstance(project).getBreakpointManager().addBreakpoint(conditional);

    GenericDebuggerRunner.DebugRun run = GenericDebuggerRunner.run(project, Steps.class.getName(), classes.getPath());
    // Only the first pause counts, because further complete calls on a finished future do nothing;
    // get below blocks main until it is done.
    CompletableFuture<String> stop = new CompletableFuture<>();
    run.session().getProcess().addDebugProcessListener(new DebugProcessAdapterImpl() {
      @Override
      public void paused(SuspendContextImpl suspendContext) {
        try {
          // Frame 0 is the top of the suspended thread, inside step, where y is visible; at the
          // first stop this prints y = 6.
          StackFrame frame = suspendContext.getThread().getThreadReference().frame(0);
          stop.complete("stopped at " + frame.location() + " with y = " + frame.getValue(frame.visibleVariableByName("y")));
        }
        catch (Exception e) {
          stop.completeExceptionally(e);
        }
      }
    });
    // Steps waits in System.in.read, so sending the newline only after the listener is attached
    // means the first pause can't be missed.
    run.processHandler().getProcessInput().write('\n');
    run.processHandler().getProcessInput().flush();
    System.out.println(stop.get());
    // The half-second wait lets the console collect the lines for steps 0 to 2, printed before the
    // stop at x = 3.
    Thread.sleep(500);
    System.out.print(run.textConsole().getText());
    // The debuggee is ended through the debugger's VM, and then this JVM exits.
    run.session().getProcess().getVirtualMachineProxy().getVirtualMachine().exit(0);
    System.exit(0);
  }
}
