/*
 * Captures a delegate process handler's lifecycle and output notifications into an unbounded
 * channel, and later replays them to listeners registered on the wrapper handler, with the wrapper
 * as each event's source. A consumer reads `events`, processes each item and then calls
 * notifyProcessedEvent. For text events, notifyProcessedEvent may emit a navigation-marker event
 * before the real text. The marker is placed only at the start of a line: for each base output
 * type, the class remembers whether the previous chunk ended with a line break.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtilKmp
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

internal class DebuggerProcessHandlerWrapperState(
  private val wrapper: ProcessHandler,
  delegate: ProcessHandler,
) {

  /**
   * Copy-on-write, so a listener added or removed during a notification loop does not disturb the
   * iteration already in progress.
   */
  private val listeners = ContainerUtil.createLockFreeCopyOnWriteList<ProcessListener>()

  /**
   * Int.MAX_VALUE is the unlimited capacity, so trySend from the delegate's callbacks never fails
   * for lack of space and never blocks the process-handler thread.
   */
  val events = Channel<CapturedProcessEvent>(capacity = Int.MAX_VALUE)

  /**
   * Keyed by base output type; a missing entry counts as "at line start", so the first chunk of
   * each stream may get a marker.
   */
  private val previousLineCompleted: MutableMap<ProcessOutputType, Boolean> = hashMapOf()

  init {
    // The delegate's callbacks only enqueue events; wrapper listeners hear nothing until
    // notifyProcessedEvent is called for each one.
    delegate.addProcessListener(
      object : ProcessListener {
        override fun startNotified(event: ProcessEvent) {
          events.trySend(StartedEvent)
        }

        override fun processTerminated(event: ProcessEvent) {
          events.trySend(TerminatedEvent(event.exitCode))
        }

        override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
          events.trySend(WillTerminateEvent(willBeDestroyed))
        }

        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          events.trySend(TextAvailableEvent(event.getText(), outputType))
        }
      }
    )
  }

  fun notifyProcessedEvent(event: CapturedProcessEvent, navigationString: String?) {
    when (event) {
      StartedEvent -> {
        val pe = ProcessEvent(wrapper)
        for (listener in listeners) {
          listener.startNotified(pe)
        }
      }
      is TerminatedEvent -> {
        val pe = ProcessEvent(wrapper, event.exitCode)
        for (listener in listeners) {
          listener.processTerminated(pe)
        }
      }
      is WillTerminateEvent -> {
        val pe = ProcessEvent(wrapper)
        for (listener in listeners) {
          listener.processWillTerminate(pe, event.willBeDestroyed)
        }
      }
      is TextAvailableEvent -> {
        val outputType = event.outputType
        val pe = ProcessEvent(wrapper, event.text)
        // Computed once, outside the loop, because createNavigationEvent updates
        // previousLineCompleted; calling it per listener would change the line state between
        // listeners.
        val navigationEvent = createNavigationEvent(navigationString, outputType, event.text)
        // Each listener gets the marker immediately before the text it belongs to.
        for (listener in listeners) {
          if (navigationEvent != null) {
            listener.onTextAvailable(navigationEvent, outputType)
          }
          listener.onTextAvailable(pe, outputType)
        }
      }
    }
  }

  private fun createNavigationEvent(
    navigationString: String?,
    outputType: Key<*>,
    eventText: String,
  ): ProcessEvent? {
    // Empty text has no last character; it gets no marker and leaves the line state unchanged.
    if (eventText.isEmpty()) return null
    // Keys that are not ProcessOutputType get no marker and are not tracked. Example on stdout:
    // "foo" gets a marker and sets the state to false; "bar\n" gets none and sets it to true;
    // "baz\n" gets a marker again.
    return (outputType as? ProcessOutputType)
      ?.baseOutputType
      ?.let { baseType ->
        val canAddMarker = previousLineCompleted[baseType] ?: true
        // Updated even when navigationString is null, so a later line that has info is still
        // judged correctly.
        previousLineCompleted[baseType] = StringUtilKmp.isLineBreak(eventText.last())

        if (canAddMarker && navigationString != null) {
          ProcessEvent(wrapper, navigationString)
        } else {
          null
        }
      }
  }

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
    listeners.add(listener)
    // Ties the removal to parentDisposable, so the listener is dropped when that disposable is
    // disposed.
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners.remove(listener)
  }
}
