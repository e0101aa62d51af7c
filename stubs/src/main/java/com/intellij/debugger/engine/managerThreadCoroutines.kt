// Stand-in for the host IDE's manager thread coroutines; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.impl.DebuggerContextImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.request.EventRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/** Runs the block on this manager thread. */
fun <T> DebuggerManagerThreadImpl.executeOnDMT(block: suspend CoroutineScope.() -> T): Deferred<T> =
  CoroutineScope(executor.asCoroutineDispatcher()).async(block = block)

/**
 * Suspends the whole VM, runs the block in that suspend context, and resumes. With no thread paused at an event, the
 * first method a running thread enters pauses the VM, so the block can evaluate; waiting longer than the timeout throws.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun <T> suspendAllAndEvaluate(context: DebuggerContextImpl, timeout: Duration, block: suspend (SuspendContextImpl) -> T): T {
  val debugProcess = context.debugProcess
  val paused = context.threadProxy ?: context.suspendContext?.thread
  val entered = CompletableDeferred<SuspendContextImpl?>()
  val entry = object : FilteredRequestor {
    override fun getSuspendPolicy() = DebuggerSettings.SUSPEND_ALL

    // stops once: code the block runs enters methods too; an entry after the wait has ended is resumed at once. The
    // stop is the wait's own, of which no listener hears: the event's suspend is resumed, the VM's added one holds it
    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent): Boolean {
      debugProcess.requestsManager.deleteRequest(this)
      if (entered.complete(action.suspendContext)) debugProcess.virtualMachineProxy.suspend()
      return false
    }
  }
  if (paused == null) debugProcess.requestsManager.createMethodEntryRequest(entry).enable()
  try {
    val thread = paused ?: withTimeout(timeout) { entered.await() }!!.thread
    debugProcess.virtualMachineProxy.suspend()
    val suspendContext = SuspendContextImpl(debugProcess, EventRequest.SUSPEND_ALL, thread)
    debugProcess.suspendManager.add(suspendContext)
    // a thread paused by an event evaluates: JDI invokes only on a thread suspended once
    val evaluating = thread?.threadReference?.takeIf { it.suspendCount() > 1 }
    evaluating?.resume()
    try {
      return block(suspendContext)
    }
    finally {
      evaluating?.suspend()
      debugProcess.suspendManager.remove(suspendContext)
      suspendContext.resume()
    }
  }
  finally {
    debugProcess.requestsManager.deleteRequest(entry)
    if (!entered.complete(null) && entered.getCompleted() != null) debugProcess.virtualMachineProxy.resume()
  }
}
