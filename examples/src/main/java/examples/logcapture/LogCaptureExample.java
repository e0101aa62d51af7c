/*
 * Debugs Greeter with a breakpoint that only logs, waits for the run to end, and resolves each
 * console link by navigating it. Navigation reports its target as a message on the
 * java.util.logging logger named "navigation". A handler there collects the targets, and each link
 * is paired with the message that arrives after it. The link offsets index into one snapshot of
 * the console text. Headless, the program exits after printing; otherwise the console opens in a
 * window.
 */
package examples.logcapture;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType;
import com.intellij.debugger.ui.breakpoints.LineBreakpoint;
import com.intellij.execution.filters.Filter;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.intellij.xdebugger.impl.breakpoints.BreakpointState;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties;

/**
 * Plays the host for log capture (008_java): debugs {@link Greeter} with capture on and a logging breakpoint in
 * {@code greet}, then prints the console's text with each line's navigation target, found by clicking its link. With
 * a display, shows the console with the stack panel of the first line.
 */
public class LogCaptureExample {
  public static void main(String[] args) throws Exception {
    File classes = new File(Greeter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // Sources are found two folders above the class output, under src/main/java.
    File sources = new File(classes, "../../src/main/java").getCanonicalFile();
    ProjectImpl project = new ProjectImpl("log capture", sources.getPath());
    File greeter = new File(sources, Greeter.class.getName().replace('.', '/') + ".java");
    // Position 14 counted from zero is the fifteenth line of Greeter.java, the println in greet;
    // this fixed number must change if that file's lines move.
    XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState> logging =
      new XBreakpointBase<>(new JavaLineBreakpointType(), project, new JavaLineBreakpointProperties(),
                            XSourcePositionImpl.create(new VirtualFile(greeter.getPath(), true), 14));
    // With suspend policy NONE and the message logged, each hit only writes to the console, so the
    // debuggee never stops and waitFor returns on its own.
    logging.setSuspendPolicy(SuspendPolicy.NONE);
    logging.setLogMessage(true);
    DebuggerManagerEx.getInstanceEx(project).getBreakpointManager().addBreakpoint(new LineBreakpoint<>(project, logging));
    GenericDebuggerRunner.DebugRun run = GenericDebuggerRunner.run(project, Greeter.class.getName(), classes.getPath());
    // Links can still arrive after the process ends, so this waits up to 5 seconds for at least
    // six; with fewer, the loop below handles those that exist.
    run.processHandler().waitFor();
    long deadline = System.currentTimeMillis() + 5000;
    while (run.textConsole().getHyperlinks().size() < 6 && System.currentTimeMillis() < deadline) Thread.sleep(50);

    // The list is copy-on-write because the handler may add from another thread while main reads
    // its size.
    List<String> targets = new CopyOnWriteArrayList<>();
    Logger navigation = Logger.getLogger("navigation");
    // Records each message logged to the navigation logger; flush and close have nothing to
    // release.
    navigation.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        targets.add(record.getMessage());
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    });
    String text = run.textConsole().getText();
    // Each link is navigated on the event thread, then main polls every 10 ms until a new target
    // arrives; a link whose navigation logs nothing would leave this loop waiting forever.
    for (Filter.ResultItem link : run.textConsole().getHyperlinks()) {
      int before = targets.size();
      SwingUtilities.invokeAndWait(() -> link.getHyperlinkInfo().navigate(project));
      while (targets.size() == before) Thread.sleep(10);
      String line = text.substring(link.getHighlightStartOffset(), link.getHighlightEndOffset());
      // The target is shortened by removing the sources path and its separator.
      System.out.println(line + "  ->  " + targets.get(before).replace(sources.getPath() + File.separator, ""));
    }
    // Headless, the example ends here; otherwise main returns, and the visible frame keeps the JVM
    // running until EXIT_ON_CLOSE ends it.
    if (GraphicsEnvironment.isHeadless()) {
      System.exit(0);
    }
    SwingUtilities.invokeLater(() -> {
      // The first link is navigated again before the window opens, so the window shows the result
      // of that navigation.
      run.textConsole().getHyperlinks().get(0).getHyperlinkInfo().navigate(project);
      JFrame frame = new JFrame("Log capture");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(run.console().getComponent());
      frame.setSize(800, 300);
      frame.setVisible(true);
    });
  }
}
