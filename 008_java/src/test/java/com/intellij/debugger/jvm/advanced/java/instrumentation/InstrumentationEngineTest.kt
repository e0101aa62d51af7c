/*
 * Runs the InstrumentedDebuggee program in a real debug session and checks the breakpoint
 * instrumentation engine end to end. The tests cover the breakpoints the engine sets in the
 * agent's transformer on attach, conditional and logging breakpoints evaluated in the debuggee,
 * how breakpoints added later are installed according to the statistics log, and the stack check
 * over threads' stacks. Each test collects log messages through errors or statistics, places
 * breakpoints by searching the debuggee's source text, and polls through stopIn or the console
 * until a state is reached. Every test ends its runs through end, so the next test starts on a
 * quiet log. According to the assertions, the program prints v0 0 to v4 8 and then waits for
 * input.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcessAdapterImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.SuspendManagerUtil
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.checkBreakpointTargetMethodsInStack
import com.intellij.debugger.impl.GenericDebuggerRunner
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.sun.jdi.IntegerValue
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class InstrumentationEngineTest {
  private val sources = File("src/test/java").absolutePath
  /**
   * The location the debuggee class was loaded from serves as the run's classpath.
   */
  private val classes = File(InstrumentedDebuggee::class.java.protectionDomain.codeSource.location.toURI()).path

  /** Runs [block] with the messages of [loggerName] at [level] or above, as they are logged. */
  private fun <T> logged(loggerName: String, level: Level, block: (List<String>) -> T): T {
    // Records arrive from debugger threads while the test reads the list, so a copy-on-write list
    // is used.
    val records = CopyOnWriteArrayList<String>()
    val handler = object : Handler() {
      // Levels are compared by intValue, so any level at or above the given one is kept: for
      // SEVERE, a WARNING record is dropped and a SEVERE one passes.
      override fun publish(record: LogRecord) { if (record.level.intValue() >= level.intValue()) records += record.message }
      override fun flush() {}
      override fun close() {}
    }
    // held for the block's length: a logger no one holds may be collected, and a new one made without the handler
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
   * The empty name is the root logger, so SEVERE records from any logger that hands records up to
   * its parents are seen.
   */
  private fun <T> errors(block: (List<String>) -> T): T = logged("", Level.SEVERE, block)

  /**
   * Statistics events arrive as INFO messages of this logger, and tests look in them for
   * hotswap.decision text.
   */
  private fun <T> statistics(block: (List<String>) -> T): T = logged("statistics", Level.INFO, block)

  private val sourceFile = File(sources, InstrumentedDebuggee::class.java.name.replace('.', '/') + ".java")

  private fun waitUntil(condition: () -> Boolean) {
    // Polls every 20 ms for up to 15 seconds. The condition is always checked at least once, and
    // the assertion fails on the last result.
    val end = System.currentTimeMillis() + 15000
    var met = condition()
    while (!met && System.currentTimeMillis() < end) {
      Thread.sleep(20)
      met = condition()
    }
    assertTrue(met)
  }

  /**
   * Zero-based index of the first line that contains the text, or -1 if none. JDI lines are
   * one-based, so the assertions expect lineOf(...) + 1.
   */
  private fun lineOf(text: String) = sourceFile.readLines().indexOfFirst { text in it }

  /** A breakpoint on the first line holding [text], with a condition unless it is null. */
  private fun breakpoint(project: Project, text: String, condition: String?): XBreakpointBase<*, *, *> {
    val line = lineOf(text)
    val xBreakpoint = XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState>(
      JavaLineBreakpointType(), project, JavaLineBreakpointProperties(), XSourcePositionImpl.create(VirtualFile(sourceFile.path, true), line))
    if (condition != null) xBreakpoint.conditionExpression = XExpressionImpl(condition, JavaLanguage.INSTANCE, "", EvaluationMode.EXPRESSION)
    // The breakpoint is added to the project's Java breakpoint manager as well as to the XDebugger
    // one.
    DebuggerManagerEx.getInstanceEx(project).breakpointManager.addBreakpoint(LineBreakpoint<JavaLineBreakpointProperties>(project, xBreakpoint))
    XDebuggerManager.getInstance(project).breakpointManager.addBreakpoint(xBreakpoint)
    return xBreakpoint
  }

  /** The line where the main thread stands suspended in [method] and the value of its local [local]; null while it runs elsewhere. */
  private fun stopIn(run: GenericDebuggerRunner.DebugRun, method: String, local: String): Pair<Int, Int>? = try {
    // Any failure counts as not stopped, so callers can poll this. Examples are a missing main
    // thread, reading frame 0 of a running thread, or a local not yet in scope.
    val main = run.session.process.virtualMachineProxy.virtualMachine.allThreads().first { it.name() == "main" }
    val frame = main.frame(0)
    if (!main.isSuspended || frame.location().method().name() != method) null
    else frame.location().lineNumber() to (frame.getValue(frame.visibleVariableByName(local)) as IntegerValue).value()
  }
  catch (e: Exception) {
    null
  }

  /** Ends the debuggee by [stop], by default by the two lines it waits for. */
  private fun end(run: GenericDebuggerRunner.DebugRun,
                  stop: () -> Unit = { run.processHandler.processInput.apply { write("\n\n".toByteArray()); flush() } }) {
    stop()
    // waitFor returns false when it times out, which fails the test.
    assertTrue(run.processHandler.waitFor(15000))
    // the run's last commands finish before the next test watches the log
    waitUntil { !run.session.process.isAttached }
    run.session.process.managerThread.executor.submit {}.get(15, TimeUnit.SECONDS)
  }

  /**
   * Method names of the agent's InstrumentationBreakpointTransformer on which the VM holds
   * breakpoint requests.
   */
  private fun agentBreakpoints(run: GenericDebuggerRunner.DebugRun): Set<String> =
    run.session.process.virtualMachineProxy.virtualMachine.eventRequestManager().breakpointRequests()
      .map { it.location().method() }
      .filter { it.declaringType().name() == "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer" }
      .map { it.name() }.toSet()

  @Test
  fun `on attach the engine breaks at the agent's five methods, unless the agent's version is refused`() = errors { errors ->
    val run = GenericDebuggerRunner.run(ProjectImpl("engine", sources), InstrumentedDebuggee::class.java.name, classes)
    try {
      // The five methods through which the agent talks to the engine.
      assertEquals(setOf("requestInstrumentedInfo", "successfullyInstrumented", "reportInstrumentationFailed",
                         "reportIncorrectInstrumentation", "impossibleToInstrument"), agentBreakpoints(run))
      assertEquals(listOf<String>(), errors)
    }
    finally {
      end(run)
    }
    // The property makes the agent report version 7, below the 8 the IDE needs according to the
    // expected error, so no agent breakpoint may be set.
    val oldProject = ProjectImpl("old agent", sources)
    breakpoint(oldProject, "println", "y > 5")
    val old = GenericDebuggerRunner.run(oldProject, InstrumentedDebuggee::class.java.name, classes,
                                        "-Ddebugger.agent.breakpoint.instrumentation.version=7")
    try {
      assertEquals(setOf<String>(), agentBreakpoints(old))
      // the breakpoint stays classic: the debugger runs its condition at each hit, the thread standing meanwhile, and
      // stops only where it holds
      val stops = CopyOnWriteArrayList<Pair<Int, Int>?>()
      old.session.process.addDebugProcessListener(object : DebugProcessAdapterImpl() {
        override fun paused(suspendContext: SuspendContextImpl) { stops += stopIn(old, "step", "y") }
      })
      waitUntil { stops.isNotEmpty() }
      // y takes the values 0, 2, 4, 6 and 8, so y > 5 first holds at 6. The thread then stays
      // suspended, so there is exactly one pause.
      assertEquals(listOf(lineOf("println") + 1 to 6), stops)
      assertEquals(listOf("Breakpoint instrumentation agent is too old: agent current version is 7, " +
                          "IDE supports agent versions starting from 8"), errors)
    }
    finally {
      // The thread is still suspended at the hit, so input would not be read and the VM is exited
      // instead.
      end(old) { old.session.process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }

  @Test
  fun `a conditional breakpoint runs its condition in the debuggee and stops in the user frame only when it holds`() = errors { errors ->
    val project = ProjectImpl("conditional", sources)
    breakpoint(project, "println", "y > 5")
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    try {
      var stop: Pair<Int, Int>? = null
      // stop is assigned inside the lambda, so the value from the last poll is kept for the
      // assertion.
      waitUntil { stop = stopIn(run, "step", "y"); stop != null }
      assertEquals(lineOf("println") + 1 to 6, stop)
      // At the stop, only v0 to v2 have been printed: the condition was false for y 0, 2 and 4 and
      // did not suspend.
      waitUntil { run.textConsole.text == "v0 0\nv1 2\nv2 4\n" }
      assertEquals(listOf<String>(), errors)
    }
    finally {
      end(run) { run.session.process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }

  @Test
  fun `a logging breakpoint's expression runs in the debuggee and its messages reach the console`() = errors { errors ->
    val project = ProjectImpl("logging", sources)
    val logging = breakpoint(project, "println", null)
    // With SuspendPolicy.NONE the breakpoint only logs and never suspends the thread.
    logging.suspendPolicy = SuspendPolicy.NONE
    logging.logExpressionObject = XExpressionImpl("s + \" doubled is \" + y", JavaLanguage.INSTANCE, "", EvaluationMode.EXPRESSION)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    try {
      // the messages come through the debugger, the program's own lines through its output: each in its order
      waitUntil { run.textConsole.text.lines().size > 10 }
      // Empty lines are dropped, and the rest are split by whether they contain doubled. partition
      // keeps each side in console order.
      val (messages, printed) = run.textConsole.text.lines().filter { it.isNotEmpty() }.partition { "doubled" in it }
      assertEquals((0..4).map { "v$it doubled is ${it * 2}" }, messages)
      assertEquals((0..4).map { "v$it ${it * 2}" }, printed)
      assertEquals(listOf<String>(), errors)
    }
    finally {
      end(run)
    }
  }

  @Test
  fun `a conditional logging breakpoint logs in the debuggee only the hits where its condition holds`() = errors { errors ->
    val project = ProjectImpl("conditional logging", sources)
    val logging = breakpoint(project, "println", "y > 5")
    logging.suspendPolicy = SuspendPolicy.NONE
    logging.logExpressionObject = XExpressionImpl("s + \" doubled is \" + y", JavaLanguage.INSTANCE, "", EvaluationMode.EXPRESSION)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    try {
      // Two messages and five printed lines make seven lines, which split into eight parts.
      waitUntil { run.textConsole.text.lines().size > 7 }
      val (messages, printed) = run.textConsole.text.lines().filter { it.isNotEmpty() }.partition { "doubled" in it }
      // Only y 6 and y 8 pass y > 5, so only v3 and v4 are logged.
      assertEquals(listOf("v3 doubled is 6", "v4 doubled is 8"), messages)
      assertEquals((0..4).map { "v$it ${it * 2}" }, printed)
      assertEquals(listOf<String>(), errors)
    }
    finally {
      end(run)
    }
  }

  @Test
  fun `a breakpoint added while its method is on no stack is installed at once by hot swap`() = statistics { events ->
    val project = ProjectImpl("hot swap", sources)
    // The breakpoint on the input read holds main in main while step is on no stack.
    breakpoint(project, "System.in.read", null)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    val process = run.session.process
    try {
      var stop: Pair<Int, Int>? = null
      waitUntil { stop = stopIn(run, "main", "round"); stop != null }
      // Added while main is suspended. The statistics event that contains hotswap.decision hot
      // swap tells how the engine installed it.
      breakpoint(project, "println", "y > 5")
      waitUntil { events.any { "hotswap.decision hot swap " in it } }
      // The decision is the word after decision=, up to the next space.
      assertEquals("IMMEDIATE_HOT_SWAP", events.first { "hotswap.decision hot swap " in it }.substringAfter("decision=").substringBefore(' '))
      // On the manager thread, the context holding main is removed from the suspend manager and
      // resumed, so main runs on to the input read.
      process.managerThread.executor.submit {
        SuspendManagerUtil.getContextForEvaluation(process.suspendManager).apply { process.suspendManager.remove(this); resume() }
      }.get()
      // A line feed on the input lets the program go on and call step again, where the
      // instrumented condition is met.
      run.processHandler.processInput.apply { write('\n'.code); flush() }
      waitUntil { stop = stopIn(run, "step", "y"); stop != null }
      assertEquals(lineOf("println") + 1 to 6, stop)
    }
    finally {
      end(run) { process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }

  @Test
  fun `a breakpoint added while the program runs, its method on no stack, stops only where its condition holds`() = statistics { events ->
    val project = ProjectImpl("running", sources)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    val pauses = CopyOnWriteArrayList<Pair<Int, Int>?>()
    run.session.process.addDebugProcessListener(object : DebugProcessAdapterImpl() {
      override fun paused(suspendContext: SuspendContextImpl) { pauses += stopIn(run, "step", "y") }
    })
    try {
      // no thread is paused: the program waits for its input, with step() on no stack
      waitUntil { run.textConsole.text.endsWith("v4 8\n") }
      // No thread is paused, so the decision is logged under running.
      breakpoint(project, "println", "y > 5")
      waitUntil { events.any { "hotswap.decision running " in it } }
      assertEquals("IMMEDIATE_HOT_SWAP", events.first { "hotswap.decision running " in it }.substringAfter("decision=").substringBefore(' '))
      run.processHandler.processInput.apply { write('\n'.code); flush() }
      var stop: Pair<Int, Int>? = null
      waitUntil { stop = stopIn(run, "step", "y"); stop != null }
      assertEquals(lineOf("println") + 1 to 6, stop)
      // the stack check's own stop is no pause that listeners hear of
      waitUntil { pauses.isNotEmpty() }
      // The one pause heard is the conditional hit, with the same line and y.
      assertEquals(listOf(stop), pauses)
    }
    finally {
      end(run) { run.session.process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }

  @Test
  fun `a breakpoint added while its method runs is installed on the method's next entry`() = statistics { events ->
    val project = ProjectImpl("pending", sources)
    // This classic breakpoint stops the thread inside step, so the conditional breakpoint added
    // next targets a method that is running.
    val classic = breakpoint(project, "int y = x * 2", null)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    val process = run.session.process
    try {
      // The stop is detected through x, which is already in scope at the line that computes y.
      waitUntil { stopIn(run, "step", "x") != null }
      breakpoint(project, "println", "y > 5")
      waitUntil { events.any { "hotswap.decision pending " in it } }
      process.managerThread.executor.submit {
        // The classic request is deleted before resuming, so the next stop in step can only come
        // from the instrumented breakpoint.
        process.requestsManager.deleteRequest(BreakpointManager.getJavaBreakpoint(classic))
        SuspendManagerUtil.getContextForEvaluation(process.suspendManager).apply { process.suspendManager.remove(this); resume() }
      }.get()
      var stop: Pair<Int, Int>? = null
      waitUntil { stop = stopIn(run, "step", "y"); stop != null }
      assertEquals(lineOf("println") + 1 to 6, stop)
      // Checks the order of the first two pending decisions. take(2) ignores any later ones.
      assertEquals(listOf("INSTALL_PENDING_REQUEST", "INSTALL_BY_PENDING_HOT_SWAP"),
                   events.filter { "hotswap.decision pending " in it }.map { it.substringAfter("decision=").substringBefore(' ') }.take(2))
    }
    finally {
      end(run) { process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }

  @Test
  fun `the stack check finds a method on a parked thread's stack, and skips the current thread's top frames when asked`() {
    // main stops at the input read, so its stack holds main but not step. The debuggee's method
    // parked is on the stack of another thread.
    val project = ProjectImpl("stack", sources)
    breakpoint(project, "System.in.read", null)
    val run = GenericDebuggerRunner.run(project, InstrumentedDebuggee::class.java.name, classes)
    val process = run.session.process
    try {
      waitUntil { stopIn(run, "main", "round") != null }
      val type = process.virtualMachineProxy.classesByName(InstrumentedDebuggee::class.java.name).single()
      // Each check runs on the manager thread with the context that holds main, and the test waits
      // for the result.
      fun check(method: String, framesToSkip: Int) = process.managerThread.executor.submit<BreakpointInstrumentationStackState> {
        checkBreakpointTargetMethodsInStack(process, SuspendManagerUtil.getContextForEvaluation(process.suspendManager),
                                            setOf(type.methodsByName(method).single()), type.name(), framesToSkip).stackState
      }.get()
      assertEquals(BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK, check("parked", 0))
      assertEquals(BreakpointInstrumentationStackState.NO_METHOD_IN_STACK, check("step", 0))
      assertEquals(BreakpointInstrumentationStackState.METHOD_PRESENT_IN_STACK, check("main", 0))
      // Skipping one top frame of the current thread drops the frame of main, so main is no longer
      // found.
      assertEquals(BreakpointInstrumentationStackState.NO_METHOD_IN_STACK, check("main", 1))
    }
    finally {
      end(run) { process.virtualMachineProxy.virtualMachine.exit(0) }
    }
  }
}
