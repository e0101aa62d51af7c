package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.channels.ReceiveChannel
import com.intellij.execution.process.BaseProcessHandler

/**
 * Implementations take the place of a process handler; consumers read events and must report each
 * one back once handled.
 */
internal interface DebuggerProcessHandlerWrapper {
  /**
   * The [ProcessHandler] to use in place of the wrapped one.
   */
  val processHandler: ProcessHandler

  /**
   * Captured process events to be consumed.
   */
  val events: ReceiveChannel<CapturedProcessEvent>

  /**
   * Reports that [event] has been processed, with an optional [navigationString].
   */
  fun notifyProcessedEvent(event: CapturedProcessEvent, navigationString: String?)
}

internal fun wrapDebuggerProcessHandler(delegate: ProcessHandler): DebuggerProcessHandlerWrapper {
  // A BaseProcessHandler gets its own wrapper; any other handler falls back to the generic one.
  return when (delegate) {
    is BaseProcessHandler<*> -> BaseDebuggerProcessHandlerWrapper(delegate)
    else -> ProcessDebuggerProcessHandlerWrapper(delegate)
  }
}
