// Stand-in for the host IDE's coroutine helpers of the debugger engine; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.impl.PrioritizedTask
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs [block] on the manager thread of the context's debug process and returns its result.
 */
suspend fun <T> withDebugContext(context: SuspendContextImpl, priority: PrioritizedTask.Priority = PrioritizedTask.Priority.NORMAL, block: () -> T): T {
  if (DebuggerManagerThreadImpl.getCurrentThread() != null) return block()
  return withContext(context.debugProcess.managerThread.executor.asCoroutineDispatcher()) { block() }
}
