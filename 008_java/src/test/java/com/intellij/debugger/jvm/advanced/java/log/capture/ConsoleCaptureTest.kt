/*
 * Tests the console capture pipeline stage by stage. It covers encoding of navigation markers,
 * storage and per-line lookup of navigation infos, and the wrapper that relays process events and
 * re-emits them with a marker. It also covers the buffer that pairs process text with agent infos.
 * The last test wires a project, a decorated console, a process handler and a debugger session
 * together. It registers the session with LogCapture before feeding text, then reads the resulting
 * hyperlinks back from the inner console.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.OfflineStack
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.ConsoleFilterProvider
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.LogCaptureConsoleDecorator
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

class ConsoleCaptureTest {
  /**
   * Stands in for a process: destroy and detach only send the matching notifications, and there is
   * no input stream. Tests drive it only through notifyTextAvailable.
   */
  private class TestProcessHandler : ProcessHandler() {
    override fun destroyProcessImpl() = notifyProcessTerminated(0)
    override fun detachProcessImpl() = notifyProcessDetached()
    override fun detachIsDefault() = false
    override fun getProcessInput(): OutputStream? = null
  }

  /**
   * Builds a one-frame stack for p.q.C.m at a 1-based line. SourcePosition takes a 0-based line,
   * so 12 becomes 11, and no PsiFile is attached.
   */
  private fun stackInfo(line: Int = 12): NavigationInfo {
    val frame = OfflineStackFrame(StackFrameItem("p.q.C", "m", line), SourcePosition.createFromLine(null as PsiFile?, line - 1))
    return CapturedStackTraceNavigationInfo(OfflineStack(listOf(frame)), OutputKind.STDOUT)
  }

  /**
   * Polls every 10 ms for up to 3 seconds, then asserts once more, so a timeout fails instead of
   * passing silently.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 3000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition())
  }

  @Test
  fun `navigation ids are encoded, stored once per info, and found per line occurrence`() {
    // The id sits between "##" and a fixed suffix that ends in a line break. Decoding splits off
    // only the trailing marker, so a "##" inside the text, as in "a##b", survives.
    assertEquals("##42##ij-debugger-navigation#\n", AdditionalCaptureConsoleInfoEncoding.encodeNavigationId(42))
    assertEquals(AdditionalCaptureConsoleInfoEncoding.DecodedNavigationId(42, "a##b"),
                 AdditionalCaptureConsoleInfoEncoding.decodeNavigationId("a##b##42##ij-debugger-navigation#\n"))

    val storage = NavigationInfoStorage()
    val info = stackInfo()
    val id = storage.storeNavigationInfo(info)
    // A new info with the same stack and output kind gets back the first id, so the storage still
    // holds one unique info.
    assertEquals(id, storage.storeNavigationInfo(CapturedStackTraceNavigationInfo((info as CapturedStackTraceNavigationInfo).stackTrace, OutputKind.STDOUT)))
    assertEquals(1, storage.getUniqueNavigationInfoCount())

    val state = NavigationInfoState(storage)
    // "foo\n" occurs twice, first with the id and then without one.
    state.registerInputLineOccurrence("foo\n", id)
    state.registerInputLineOccurrence("foo\n", null)
    // The answer depends on the second argument: 40 yields the info and 60 yields null. Asking
    // with 40 again yields the same info, so a lookup does not use it up.
    assertSame(info, state.findNavigationInfoForNextOccurrence("foo\n", 40))
    assertNull(state.findNavigationInfoForNextOccurrence("foo\n", 60))
    assertSame(info, state.findNavigationInfoForNextOccurrence("foo\n", 40))
  }

  @Test
  fun `the handler wrapper hands on the process events and re-emits them with the marker first`() = runBlocking {
    val handler = TestProcessHandler()
    val wrapper = wrapDebuggerProcessHandler(handler)
    handler.notifyTextAvailable("a\n", ProcessOutputType.STDOUT)
    // Text sent through the original handler comes out of the events channel. The timeout stops
    // the test from hanging if nothing arrives.
    assertEquals(TextAvailableEvent("a\n", ProcessOutputType.STDOUT), withTimeout(1000) { wrapper.events.receive() })

    val received = CopyOnWriteArrayList<String>()
    wrapper.processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // Listeners see events from the wrapper's own handler, not from the original handler.
        assertSame(wrapper.processHandler, event.processHandler)
        received += event.text
      }
    })
    val marker = AdditionalCaptureConsoleInfoEncoding.encodeNavigationId(0)
    wrapper.notifyProcessedEvent(TextAvailableEvent("a\n", ProcessOutputType.STDOUT), marker)
    wrapper.notifyProcessedEvent(TextAvailableEvent("b", ProcessOutputType.STDOUT), marker)
    wrapper.notifyProcessedEvent(TextAvailableEvent("c\n", ProcessOutputType.STDOUT), marker)
    // a marker only starts a line: none goes in after "b", which has no line break
    assertEquals(listOf(marker, "a\n", marker, "b", "c\n"), received)
  }

  @Test
  fun `the buffer matches process lines with agent infos and emits them in order`() = runBlocking {
    val out = CopyOnWriteArrayList<Pair<CapturedProcessEvent, NavigationInfo?>>()
    // The buffer works on its own scope on the Default dispatcher and calls the lambda with each
    // event and its matched info, or null.
    val buffer = MessagesBuffer(CoroutineScope(SupervisorJob() + Dispatchers.Default)) { e, i -> out += e to i }
    val info = stackInfo()
    // One process event holding two lines is split per line. Only "x\n" gets an agent info, so
    // "y\n" follows it with null.
    buffer.addEventFromProcess(TextAvailableEvent("x\ny\n", ProcessOutputType.STDOUT))
    buffer.addInfoFromAgent("x\n", info)
    waitUntil { out.size == 2 }
    assertEquals(listOf(TextAvailableEvent("x\n", ProcessOutputType.STDOUT) to info,
                        TextAvailableEvent("y\n", ProcessOutputType.STDOUT) to null), out)

    // Termination passes through with no info once the earlier lines are out.
    buffer.addEventFromProcess(TerminatedEvent(0))
    withTimeout(3000) { buffer.awaitCompleted() }
    assertEquals(TerminatedEvent(0) to null, out.last())
    assertEquals(1, buffer.counter.matched)
    // The single discarded process line is "y\n", which never got an agent info.
    assertEquals(1, buffer.counter.discardedFromProcess)
    assertEquals(0, buffer.counter.discardedFromAgent)
  }

  @Test
  fun `a captured line reaches the decorated console once, without its marker, as a link`() {
    val project = ProjectImpl("capture")
    val console = ConsoleViewImpl(project)
    val runConfiguration = object : RunConfigurationBase<Any>(project) {}
    // Text and hyperlinks are read from the inner ConsoleViewImpl, so the provider's default
    // filters are added there.
    val decorated = LogCaptureConsoleDecorator().decorateConsole(console, runConfiguration, DefaultDebugExecutor())
    ConsoleFilterProvider().getDefaultFilters(console, project, object : com.intellij.psi.search.GlobalSearchScope() {})
      .forEach(console::addMessageFilter)
    val handler = TestProcessHandler()
    decorated.attachToProcess(handler)
    // The debug process gets an execution result built from the decorated console and the handler.
    // sessionCreated registers the session, so findSessionDataBySession below returns its data.
    val session = DebuggerSession("capture", DebugProcessImpl(project, null, DefaultExecutionResult(decorated, handler)))
    LogCapture.getInstance(project).sessionCreated(session)

    val info = stackInfo()
    // The process text and the agent capture for one line arrive separately and are paired before
    // the line reaches the console.
    handler.notifyTextAvailable("  foo  \n", ProcessOutputType.STDOUT)
    LogCapture.getInstance(project).findSessionDataBySession(session)!!.captureText("  foo  \n", info)
    waitUntil { console.hyperlinks.isNotEmpty() }

    assertEquals("  foo  \n", console.text)
    val link = console.hyperlinks.single()
    // With the option as it stands before this test changes it, offsets 2 to 5 cover "foo": the
    // link skips the two leading spaces and stops before the trailing ones.
    assertEquals(2 to 5, link.highlightStartOffset to link.highlightEndOffset)
    assertEquals(1, findCapturedNavigationInfoCount(project, session))

    // the minimal link covers at most the first three characters
    Registry.get("debugger.navigation.from.console.to.sources.console.ui").setSelectedOption("MINIMAL")
    try {
      handler.notifyTextAvailable("abcdef\n", ProcessOutputType.STDOUT)
      LogCapture.getInstance(project).findSessionDataBySession(session)!!.captureText("abcdef\n", stackInfo(13))
      waitUntil { console.hyperlinks.size == 2 }
      // The first line "  foo  \n" is 8 characters long, so "abcdef" starts at offset 8, and 8 to
      // 11 is "abc".
      assertEquals(8 to 11, console.hyperlinks[1].highlightStartOffset to console.hyperlinks[1].highlightEndOffset)
    }
    finally {
      // Sets the option to WHOLE_LINE whether or not the assertions pass.
      Registry.get("debugger.navigation.from.console.to.sources.console.ui").setSelectedOption("WHOLE_LINE")
    }
  }
}
