package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import com.intellij.debugger.jvm.advanced.java.util.AdaptiveTimeoutScheme
import com.intellij.debugger.jvm.advanced.java.util.AsyncMatcher
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.util.text.StringUtilKmp
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.application
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

internal val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Only minutes, seconds and millis are shown, so times an hour apart print the same.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("mm:ss.SSS")
  .withZone(ZoneId.systemDefault())

internal fun formatTime(epochMillis: Long): String {
  return TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Blank lines and lines of kind OTHER are never highlighted.
 */
internal fun shouldHighlight(line: String, outputKind: OutputKind): Boolean {
  return outputKind != OutputKind.OTHER && !line.isBlank()
}

/**
 * Keeps a message on one log line: newlines become a literal \n, and ESC, which starts ANSI
 * sequences, becomes ^[.
 */
internal val String.escapedForLogs: String
  get() = this
    .replace("\n", "\\n")
    .replace("\u001B", "^[")

internal class MessagesBuffer(parentScope: CoroutineScope, private val onProcessed: (CapturedProcessEvent, NavigationInfo?) -> Unit) {
    private val cs = parentScope.childScope("MessagesBuffer")
    private val buffer = ConcurrentLinkedDeque<EventWithNavigation>()
    private val ansiEscapeDecoder = AnsiEscapeDecoder()
    /**
     * Capacity 1 with DROP_OLDEST coalesces flush requests: one pending signal is enough because a
     * single flush drains every ready event, and trySend never suspends or fails.
     */
    private val flushingCommands = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)
    private val flushingCompleted = CompletableDeferred<Unit>()

    val counter = MessageMatchingCounter()

    private val matcher = AsyncMatcher<LineMatchingKey, EventWithNavigation, TimedNavigationInfo>(
        cs = cs,
        timeoutScheme = AdaptiveTimeoutScheme(
            // first timeout, should cover the process messages
            200.milliseconds,
            // then expect process and agent messages to arrive within this time
            500.milliseconds,
            // in worst case it should not take more than this to match log line from process or discard it to avoid perf degradation
            5.seconds,
            // lifetime of the structure used for matching the process and agent messages
            4.seconds
        ),
        // if agent message didn't arrive on time, display the process line right away, as we have no more info about it
        discardCallback1 = { key, processEvent ->
            counter.discardedFromProcess++
            logDiscardMessage("the process handler", key.line, processEvent.arrivalTimeMs)
            setInfo(processEvent, NoNavigationInfo)
        },
        // if process message didn't arrive on time, agent message is dropped
        discardCallback2 = { key, navigationInfo ->
            counter.discardedFromAgent++
            logDiscardMessage("the  debugger agent", key.line, navigationInfo.arrivalTimeMs)
        },
        // highlight the process log line and that's all
        matchCallback = { _, processEvent, navigationInfo ->
            counter.matched++
            setInfo(processEvent, navigationInfo.info)
        },
    )

    suspend fun awaitCompleted() {
        // Waits for cs to finish first, so the matcher has expired or matched everything before
        // the final flush is awaited.
        cs.coroutineContext.job.join()
        flushingCompleted.await()
    }

    init {
        if (LOG.isDebugEnabled) {
            LOG.debug("MessagesBuffer created at ${formatTime(System.currentTimeMillis())}")
        }

        // Launched in parentScope, not cs, so flushing keeps running after close() cancels cs and
        // can still drain the leftover lines.
        parentScope.launch {
            try {
                flushingCommands.consumeEach { flushBuffer() }
            } finally {
                flushingCompleted.complete(Unit)
            }
        }
    }

    private val isUnitTest = application.isUnitTestMode

    private fun setInfo(processEventData: EventWithNavigation, info: NavigationInfo) {
        processEventData.info = info
        flushingCommands.trySend(Unit)
    }

    private fun flushBuffer() {
        // during normal operation we wait for navigation info to be not null to ensure correct order of rendering
        // but when scope is completed we should process everything from the buffer that left
        val shouldWaitForInfoArrive = cs.isActive

        // Drains from the head in arrival order and stops at the first event whose info is still
        // unset, so a later line never renders before an earlier one; each call emits the longest
        // ready prefix.
        do {
            val bufferedEvent = buffer.firstOrNull() ?: return
            val info =
                if (shouldWaitForInfoArrive) bufferedEvent.info ?: return
                else bufferedEvent.info ?: NoNavigationInfo
            val removed = buffer.removeFirst()
            // Only this flush loop removes elements, so the head read above is still the head
            // here.
            assert(removed === bufferedEvent)
            onProcessed(bufferedEvent.event, if (info != NoNavigationInfo) info else null)
            if (bufferedEvent.event is TerminatedEvent)
                flushingCompleted.complete(Unit)
        }
        while (true)
    }

    private fun pushToBuffer(event: CapturedProcessEvent): EventWithNavigation {
        val bufferedEvent = EventWithNavigation(event)
        buffer.addLast(bufferedEvent)
        return bufferedEvent
    }

    /**
     * Method may be called from non-coroutine code before cs is completed, so it should not fail if cs is completed.
     * In this case it should gracefully process all the leftover lines, and it will dispatch them right away because they will not have corresponding
     * info.
     */
    fun addEventFromProcess(event: CapturedProcessEvent) {
        if (event !is TextAvailableEvent) {
            if (event is TerminatedEvent) {
                // Cancelling cs before the event is pushed makes later flushes stop waiting for
                // agent info and emit the remaining lines with no navigation.
                close()
            }
            // Note, that it just pushes events to the buffer, they flushed to output in order processEvent - agent message
            val bufferedEvent = pushToBuffer(event)
            // Non-text events never get agent info, so they are marked ready at once and only wait
            // for the events ahead of them.
            setInfo(bufferedEvent, NoNavigationInfo)
            return
        }

        val text = event.text
        val outputKind = OutputKind.fromOutputType(event.outputType)

        // Note, that it just pushes events to the buffer, they flushed to output in order processEvent - agent message
        forEachLine(text, outputKind) { line, key ->
            val bufferedEvent = pushToBuffer(TextAvailableEvent(line, event.outputType))
            // Lines that should not be highlighted get no key and are ready immediately; keyed
            // lines wait for the matcher to match or expire them.
            key?.let { matcher.addValue1(it, bufferedEvent) }
                ?: setInfo(bufferedEvent, NoNavigationInfo)
        }
    }

    private fun close() {
        cs.cancel()
    }

    fun addInfoFromAgent(text: String, info: NavigationInfo) {
        val outputKind = info.outputKind
        val outputType = if (outputKind == OutputKind.STDERR) ProcessOutputType.STDERR else ProcessOutputType.STDOUT
        val timedInfo = TimedNavigationInfo(info)

        ansiEscapeDecoder.escapeText(text, outputType) { chunk, _ ->
            forEachLine(chunk, outputKind) { line, key ->
                if (key != null)
                    // Agent lines with no key have no process line to match and are ignored.
                    matcher.addValue2(key, timedInfo)
            }
        }
    }

    private inline fun forEachLine(text: String, outputKind: OutputKind, body: (line: String, matchingKey: LineMatchingKey?) -> Unit) {
        // An empty chunk is still passed through once so it keeps its place in the buffer.
        if (text.isEmpty()) {
            body(text, matchingKeyOrNull(text, outputKind))
            return
        }

        val lineBreaks = text.count { StringUtilKmp.isLineBreak(it) } // iterate text only once
        // One trailing break still counts as a single line: "a\n" is one part, while "a\nb" or
        // "a\n\n" are split.
        val hasMultipleParts = lineBreaks > 1 || (lineBreaks == 1 && !StringUtilKmp.isLineBreak(text.last()))

        if (!hasMultipleParts) {
            body(text, matchingKeyOrNull(text, outputKind))
        } else {
            // Separators are kept so the rendered text is unchanged and each line's key matches
            // the agent side, which splits the same way.
            val lines = StringUtil.splitByLinesKeepSeparators(text)
            for (line in lines) {
                body(line, matchingKeyOrNull(line, outputKind))
            }
        }
    }

    private fun matchingKeyOrNull(line: String, outputKind: OutputKind): LineMatchingKey? =
        if (shouldHighlight(line, outputKind)) LineMatchingKey.create(line, outputKind) else null

    private var logMessageCount = 0

    private fun logDiscardMessage(source: String, line: String, arrivalTimeMs: Long) {
        // starting from 20, log only debug. Do not pollute idea.log if timeouts configured wrongly.
        if (isUnitTest || logMessageCount++ < 20) {
            LOG.warn(createDiscardMessage(source, line, arrivalTimeMs))
        } else {
            if (LOG.isDebugEnabled) {
                LOG.debug(createDiscardMessage(source, line, arrivalTimeMs))
            }
        }
    }

    private fun createDiscardMessage(source: String, line: String, arrivalTimeMs: Long): String {
        val now = System.currentTimeMillis()
        return "line was captured by $source, but not matched (arrived at ${formatTime(arrivalTimeMs)}, discarded at ${formatTime(now)}, lifetime ${now - arrivalTimeMs}ms): '${line.escapedForLogs}'"
    }
}
