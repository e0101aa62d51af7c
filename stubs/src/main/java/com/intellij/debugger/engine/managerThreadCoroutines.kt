// Stand-in for the host IDE's manager thread coroutines; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.impl.DebuggerContextImpl
import com.sun.jdi.request.EventRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/** Runs the block on this manager thread. */
fun <T> DebuggerManagerThreadImpl.executeOnDMT(block: suspend CoroutineScope.() -> T): Deferred<T> =
  CoroutineScope(executor.asCoroutineDispatcher()).async(block = block)

/** Suspends the whole VM, runs the block in that suspend context, and resumes; waiting longer than the timeout throws. */
suspend fun <T> suspendAllAndEvaluate(context: DebuggerContextImpl, timeout: Duration, block: suspend (SuspendContextImpl) -> T): T {
  val debugProcess = context.debugProcess
  return withTimeout(timeout) {
    debugProcess.virtualMachineProxy.suspend()
    val thread = context.threadProxy ?: context.suspendContext?.thread
    val suspendContext = SuspendContextImpl(debugProcess, EventRequest.SUSPEND_ALL, thread)
    debugProcess.suspendManager.add(suspendContext)
    try {
      block(suspendContext)
    }
    finally {
      debugProcess.suspendManager.remove(suspendContext)
      suspendContext.resume()
    }
  }
}
