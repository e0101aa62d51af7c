/*
 * Runs CaptureDebuggee under a real debugger and checks capture end to end. Each output line gets
 * a hyperlink, a click navigates to the println that printed the line, and a side panel shows that
 * line's stack. Messages from a logging breakpoint are linked to the breakpoint. Line numbers are
 * found by searching the debuggee source for text. Clicks are observed through java.util.logging
 * records on the "navigation" and "statistics" loggers. Each run ends by writing a line to the
 * debuggee's input so that its main method returns.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.impl.GenericDebuggerRunner
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.ExpandEventContentButton
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.StackTraceSidePanel
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.OnePixelSplitter
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.JList
import javax.swing.SwingUtilities

class LogCaptureDebuggeeTest {
  /**
   * Resolved against the working directory, so the tests must run from where src/test/java exists.
   */
  private val sources = File("src/test/java").absolutePath
  private val sourceFile = File(sources, CaptureDebuggee::class.java.name.replace('.', '/') + ".java")
  /**
   * The directory or jar that CaptureDebuggee was loaded from, passed as the debuggee's class
   * path.
   */
  private val classes = File(CaptureDebuggee::class.java.protectionDomain.codeSource.location.toURI()).path

  /**
   * Returns the 1-based number of the first source line that contains the text; indexOfFirst's -1
   * becomes 0 when nothing matches.
   */
  private fun lineOf(text: String) = sourceFile.readLines().indexOfFirst { text in it } + 1

  /**
   * Polls every 20 ms for up to 15 seconds, then asserts once more.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(condition())
  }

  /**
   * Collects each record's message from the named logger while block runs, and removes the handler
   * even if block throws. The list is copy-on-write because records can arrive from other threads.
   */
  private fun <T> recording(loggerName: String, block: (List<String>) -> T): T {
    val records = CopyOnWriteArrayList<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { records += record.message }
      override fun flush() {}
      override fun close() {}
    }
    val logger = Logger.getLogger(loggerName)
    logger.addHandler(handler)
    try {
      return block(records)
    }
    finally {
      logger.removeHandler(handler)
    }
  }

  /**
   * Depth-first search that returns root itself when it matches, otherwise the first match among
   * the children in order.
   */
  private fun <T : Component> find(root: Component, type: Class<T>): T? =
    if (type.isInstance(root)) type.cast(root) else (root as? Container)?.components?.firstNotNullOfOrNull { find(it, type) }

  /**
   * The debuggee blocks on System.in.read, so one newline lets it finish. The run must then exit
   * within 15 seconds.
   */
  private fun end(run: GenericDebuggerRunner.DebugRun) {
    run.processHandler.processInput.apply { write('\n'.code); flush() }
    assertTrue(run.processHandler.waitFor(15000))
  }

  @Test
  fun `captured lines reach the console once, in order, each linked to its call site`() = recording("navigation") { navigations ->
    val project = ProjectImpl("capture", sources)
    val run = GenericDebuggerRunner.run(project, CaptureDebuggee::class.java.name, classes)
    try {
      // Four links, one for each output line: two "hello" lines, "second site" and "to stderr".
      waitUntil { run.textConsole.hyperlinks.size == 4 }
      assertEquals("hello\nhello\nsecond site\nto stderr\n", run.textConsole.text)
      // the two lines from one call site share one navigation id
      assertEquals(3, findCapturedNavigationInfoCount(project, run.session))

      // This nested recording captures statistics messages only while the links are clicked.
      val statistics = recording("statistics") { events ->
        // a click arrives on the event dispatch thread; the first line's stack has two frames, greet() and main()
        val links = run.textConsole.hyperlinks
        SwingUtilities.invokeAndWait { links[0].hyperlinkInfo.navigate(project) }
        waitUntil { navigations.size == 1 }
        SwingUtilities.invokeAndWait {
          val frames = find(run.console.component, StackTraceSidePanel::class.java)!!.let { find(it, JList::class.java)!! }
          // The list shows two frames, with the first one, greet, selected.
          assertEquals(2 to 0, frames.model.size to frames.selectedIndex)
          val splitter = find(run.console.component, OnePixelSplitter::class.java)!!
          assertNotNull(splitter.secondComponent)
          // the rotated button in the toolbar beside the splitter hides the panel and shows it again as it was
          val button = find(run.console.component, ExpandEventContentButton::class.java)!!
          // The button's parent is the component in the EAST slot of the console's BorderLayout.
          assertSame((run.console.component.layout as BorderLayout).getLayoutComponent(BorderLayout.EAST), button.parent)
          button.doClick()
          assertNull(splitter.secondComponent)
          button.doClick()
          assertSame(find(run.console.component, StackTraceSidePanel::class.java)!!.parent, splitter.secondComponent)
          assertEquals(2 to 0, frames.model.size to frames.selectedIndex)
        }
        // Clicks the other three links one at a time on the event dispatch thread; each click adds
        // one navigation record.
        links.drop(1).forEach { SwingUtilities.invokeAndWait { it.hyperlinkInfo.navigate(project) } }
        waitUntil { navigations.size == 4 }
        events.toList()
      }
      val path = sourceFile.path
      // Each expected record is "navigate path:line", where line holds the println that printed
      // that text. For "hello" this is the println inside greet, not the call in main.
      assertEquals(listOf("hello", "hello", "second site", "to stderr").map { "navigate $path:${lineOf("println(\"$it\")")}" },
                   navigations)
      // Only click records carry output_kind; the last line was printed to stderr.
      assertEquals(listOf("STDOUT", "STDOUT", "STDOUT", "STDERR"),
                   statistics.filter { "navigable.line.clicked" in it }.map { it.substringAfter("output_kind=") })
    }
    finally {
      end(run)
    }
  }

  @Test
  fun `a logging breakpoint's messages are linked to the breakpoint`() = recording("navigation") { navigations ->
    val project = ProjectImpl("breakpoint", sources)
    // lineOf is 1-based and XSourcePositionImpl takes a 0-based line. The expected message and
    // navigation add the 1 back.
    val line = lineOf("println(\"hello\")") - 1
    val position = XSourcePositionImpl.create(VirtualFile(sourceFile.path, true), line)
    val xBreakpoint = XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState>(
      JavaLineBreakpointType(), project, JavaLineBreakpointProperties(), position)
    // No suspension plus a log message means the breakpoint only prints when hit.
    xBreakpoint.suspendPolicy = SuspendPolicy.NONE
    xBreakpoint.isLogMessage = true
    DebuggerManagerEx.getInstanceEx(project).breakpointManager.addBreakpoint(LineBreakpoint<JavaLineBreakpointProperties>(project, xBreakpoint))
    val run = GenericDebuggerRunner.run(project, CaptureDebuggee::class.java.name, classes)
    try {
      // Six links: four for the program's lines and two for the breakpoint messages, since greet
      // runs twice.
      waitUntil { run.textConsole.hyperlinks.size == 6 }
      val message = "Breakpoint reached at ${CaptureDebuggee::class.java.name}.greet(CaptureDebuggee.java:${line + 1})\n"
      // two messages, the first ahead of all output: the program's output pipe may lag behind the next hit's message
      val text = run.textConsole.text
      // indexOf(message, 1) finds the second occurrence. Requiring it to equal the last index
      // means there are exactly two messages.
      assertEquals(listOf(0, text.lastIndexOf(message)), listOf(text.indexOf(message), text.indexOf(message, 1)))
      assertEquals("hello\nhello\nsecond site\nto stderr\n", text.replace(message, ""))
      // the two hits share one navigation id, as do the two lines they print
      assertEquals(4, findCapturedNavigationInfoCount(project, run.session))
      SwingUtilities.invokeAndWait { run.textConsole.hyperlinks[0].hyperlinkInfo.navigate(project) }
      waitUntil { navigations.isNotEmpty() }
      // The first link is the message at offset 0, so the click navigates to the breakpoint's
      // line.
      assertEquals("navigate ${sourceFile.path}:${line + 1}", navigations.single())
    }
    finally {
      end(run)
    }
  }

  @Test
  fun `with capture off the console gets its lines unmarked`() {
    // Capture is switched off through the registry, and the finally block sets the option to ALL.
    val navigation = Registry.get("debugger.navigation.from.console.to.sources")
    navigation.setSelectedOption("OFF")
    try {
      val run = GenericDebuggerRunner.run(ProjectImpl("off", sources), CaptureDebuggee::class.java.name, classes)
      // Waits for the text, not for links, because no links are expected; the run is ended before
      // the assertions.
      waitUntil { run.textConsole.text.endsWith("to stderr\n") }
      end(run)
      assertEquals("hello\nhello\nsecond site\nto stderr\n", run.textConsole.text)
      assertEquals(0, run.textConsole.hyperlinks.size)
    }
    finally {
      navigation.setSelectedOption("ALL")
    }
  }
}
