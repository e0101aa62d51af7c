/*
 * Project service that links debugger sessions to their decorated consoles and feeds
 * source-navigation data into them. For each session, SessionData drains the console wrapper's
 * event channel into a MessagesBuffer. It also receives text captured from agent stdout events and
 * from breakpoint log messages, each with a NavigationInfo. When the buffer releases an event,
 * forwardProcessedEvent stores the info, encodes its id and hands both to the wrapper for replay.
 * Sessions are added by sessionCreated and removed by sessionDetached, and a console's entry and
 * coroutines are dropped when that console is disposed.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.OfflineStack
import com.intellij.debugger.jvm.advanced.java.StackInterner
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.jvm.advanced.java.readCapturedMessage
import com.intellij.debugger.jvm.advanced.java.util.LOG
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointLogMessageListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.idea.AppMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import java.io.DataInputStream
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

internal fun List<StackFrameItem?>.resolveOfflineStack(): OfflineStack {
  return StackInterner.forCurrentVm().resolveOfflineStack(this)
}

/**
 * Returns null when the session has no SessionData, for example because capture was disabled when
 * it was created.
 */
@TestOnly
fun findCapturedNavigationInfoCount(project: Project, session: DebuggerSession): Int? {
  return LogCapture.getInstance(project)
    .findSessionDataBySession(session)
    ?.navigationInfoStorage
    ?.getUniqueNavigationInfoCount()
}

@TestOnly
internal fun getMatchingCounter(session: DebuggerSession): MessageMatchingCounter? {
  return LogCapture.getInstance(session.project)
    .findSessionDataBySession(session)
    ?.counter
}

@Service(Service.Level.PROJECT)
class LogCapture(project: Project, private val scope: CoroutineScope) {
  /** Per-session data. */
  internal class SessionData(private val debugProcess: DebugProcess, val capturingConsole: LogCapturingConsole, private val cs: CoroutineScope) {
    // stores NavigationInfo entries under ids that are encoded into the console output
    val navigationInfoStorage: NavigationInfoStorage = NavigationInfoStorage()
    val navigationInfoState = NavigationInfoState(navigationInfoStorage)

    /**
     * A getter, so it can refer to messagesBuffer declared below; a plain initializer here would
     * read that field before it is set.
     */
    val counter: MessageMatchingCounter get() = messagesBuffer.counter

    // store data from multiple process events and keep counters
    private val messagesBuffer: MessagesBuffer = MessagesBuffer(cs, ::forwardProcessedEvent)

    init {
      // Runs until the channel ends or cs is cancelled; cs is cancelled when the real console is
      // disposed.
      cs.launch {
        capturingConsole.handlerWrapper.events.consumeEach {
          messagesBuffer.addEventFromProcess(it)
        }
      }
    }

    /** Called by message buffer when it's ready to output an event. */
    private fun forwardProcessedEvent(event: CapturedProcessEvent, info: NavigationInfo?) {
      // Only events that carry info get a marker: the statistics are recorded, the info is stored,
      // and its encoded id becomes the marker text.
      val navigationString = if (info != null) {
        NavigationStatisticsCollector.recordHighlightedLine(debugProcess, info.outputKind)
        val id = navigationInfoStorage.storeNavigationInfo(info)
        AdditionalCaptureConsoleInfoEncoding.encodeNavigationId(id)
      }
      else null
      capturingConsole.handlerWrapper.notifyProcessedEvent(event, navigationString)
    }

    fun onSessionEnd() {
      // ATOMIC start means the coroutine enters the try even if cs is already cancelled, so the
      // finally block still logs statistics when awaitCompleted is interrupted.
      cs.launch(start = CoroutineStart.ATOMIC) {
        try {
          messagesBuffer.awaitCompleted()
        }
        finally {
          NavigationStatisticsCollector.logHighlightedLinesTotals(debugProcess)
          NavigationStatisticsCollector.logMatchingStats(debugProcess.project, messagesBuffer.counter)
        }
      }
    }

    fun captureText(text: String, info: NavigationInfo) {
      messagesBuffer.addInfoFromAgent(text, info)
    }
  }

  private val bySession: MutableMap<DebuggerSession, SessionData> = LinkedHashMap()

  /** [SessionData] for every [ConsoleView] of a captured session. */
  private val byConsole: ConcurrentHashMap<ConsoleView, SessionData> = ConcurrentHashMap()

  internal fun findSessionData(console: ConsoleView): SessionData? {
    return byConsole[console]
  }

  internal fun findSessionDataBySession(session: DebuggerSession): SessionData? {
    return bySession[session]
  }

  internal fun sessionCreated(session: DebuggerSession) {
    // Repeated creation for the same session is ignored.
    if (bySession.containsKey(session)) return
    // When capture is disabled or the console is unsuitable, nothing is recorded, and later calls
    // for this session return early.
    val data = createSessionData(session) ?: return
    bySession[session] = data
  }

  internal fun sessionDetached(session: DebuggerSession) {
    // remove returns null for an unknown session, so a detach followed by a removal ends the
    // session only once.
    val sessionData = bySession.remove(session)
    sessionData?.onSessionEnd()
  }

  /** Creates [SessionData] for the given session, or returns null if capturing is not available. */
  private fun createSessionData(session: DebuggerSession): SessionData? {
    if (!isEnabled) return null

    val executionConsole = session.process.executionResult?.executionConsole ?: return null

    // skip decorator
    val realConsole = executionConsole.unwrapConsole() ?: return null
    // fetch additional decorator
    val ourConsole: LogCapturingConsole? = executionConsole.unwrapLogCapturingConsole()
    if (ourConsole == null) {
      fileLogger().warn("console view is expected to be decorated, but got " + executionConsole.javaClass.name)
      return null
    }
    // A child of the service scope, so it also ends when the service scope is cancelled.
    val cs = scope.childScope("LogCapture data $ourConsole")
    val data = SessionData(session.process, ourConsole, cs)
    // Keyed by the innermost console, which is what findSessionData is given.
    byConsole[realConsole] = data
    // Disposing the innermost console unmaps it and cancels cs, which stops the coroutine draining
    // the channel.
    Disposer.register(realConsole, Disposable {
      byConsole.remove(realConsole)
      cs.cancel()
    })
    return data
  }

  internal fun consumeCapturedStdoutEvent(session: DebuggerSession, frames: List<StackFrameItem?>?, eventContent: DataInputStream) {
    // An unknown session returns before the stream is read; otherwise the message is read first,
    // then the stderr flag.
    val sessionData = bySession[session] ?: return
    val capturedText = eventContent.readCapturedMessage()
    val isStderr = eventContent.readBoolean()
    val outputKind = if (isStderr) OutputKind.STDERR else OutputKind.STDOUT

    // Text with no frames, or with a resolved stack that is empty, is dropped without navigation.
    if (frames == null) return

    val stack = frames.resolveOfflineStack()
    if (stack.isEmpty()) return

    sessionData.captureText(capturedText, CapturedStackTraceNavigationInfo(stack, outputKind))
  }

  companion object {
    // options of the `debugger.navigation.from.console.to.sources` registry key
    private enum class EnabledState { OFF, ONLY_BREAKPOINTS, ONLY_STDOUT, ALL }

    /**
     * True for ONLY_STDOUT and ALL.
     */
    @JvmStatic
    val isEnabledForStdout: Boolean
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> false
        EnabledState.ONLY_STDOUT -> true
        EnabledState.ALL -> true
      }

    private val isEnabledForBreakpoints: Boolean
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> true
        EnabledState.ONLY_STDOUT -> false
        EnabledState.ALL -> true
      }

    /**
     * True for every state except OFF, that is, if at least one source is captured.
     */
    @JvmStatic
    val isEnabled: Boolean
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> true
        EnabledState.ONLY_STDOUT -> true
        EnabledState.ALL -> true
      }

    /**
     * A remote dev host is always OFF. Otherwise the option is uppercased to an enum name, so
     * "only_stdout" becomes ONLY_STDOUT; a null or unknown option logs an error and falls back to
     * OFF.
     */
    private fun enabledState(): EnabledState {
      if (AppMode.isRemoteDevHost()) {
        return EnabledState.OFF
      }
      val registry = Registry.get("debugger.navigation.from.console.to.sources")
      return try {
        EnabledState.valueOf(registry.selectedOption!!.uppercase())
      }
      catch (e: Throwable) {
        LOG.error("unexpected registry value '$registry'")
        EnabledState.OFF
      }
    }

    @JvmStatic
    val alwaysHighlightLinksForDebug: Boolean
      get() = Registry.`is`("debugger.navigation.from.console.to.sources.always.highlight.links.for.debug", false)

    @JvmStatic
    fun getInstance(project: Project): LogCapture {
      return project.service<LogCapture>()
    }
  }

  init {
    // Registered with the service scope, so the listener lives as long as the service.
    DebuggerManagerEx.getInstanceEx(project).breakpointManager.addLogMessageListener(scope, object : BreakpointLogMessageListener {
      override fun onLogMessage(breakpoint: Breakpoint<*>, message: String, debugProcess: DebugProcessImpl, stack: List<StackFrameItem>?) {
        // Checked on each message, so a registry change takes effect for the next message.
        if (!isEnabledForBreakpoints) return

        // Returns quietly if the breakpoint is not an XBreakpointBase or has no source position,
        // or if the session is missing or not captured.
        val xBreakpoint = (breakpoint.xBreakpoint as? XBreakpointBase<*, *, *>) ?: return
        val sourcePosition = xBreakpoint.sourcePosition ?: return
        val session = debugProcess.session ?: return
        val data = bySession[session] ?: return

        // An empty resolved stack is treated the same as no stack and passed as null.
        val stackTrace = stack?.resolveOfflineStack()?.takeIf { !it.isEmpty() }
        data.captureText(message, BreakpointNavigationInfo(xBreakpoint, sourcePosition, stackTrace))
      }
    })
  }
}
