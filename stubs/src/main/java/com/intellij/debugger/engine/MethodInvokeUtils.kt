// Stand-in for the host IDE's method stack scan; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.Method
import com.sun.jdi.ThreadReference

object MethodInvokeUtils {
  enum class MethodStackScanStatus { FOUND, NOT_FOUND, INCOMPLETE_STACKS, TOO_MANY_INCOMPLETE_STACKS, TIMED_OUT }

  class MethodStackScanResult(val status: MethodStackScanStatus, val elapsedMillis: Long, val threadsToCheck: List<ThreadReference>)

  /** Walks every suspended thread's stack over JDI, to the depth given; a deeper stack is left for the caller to check. */
  @JvmStatic
  fun findAnyOfSpecifiedMethodsInAnyThreadStack(
    evaluationContext: EvaluationContextImpl,
    specifiedMethods: Set<Method>,
    maxDepth: Int = Int.MAX_VALUE,
    threadToSkip: ThreadReference?,
  ): MethodStackScanResult {
    val start = System.currentTimeMillis()
    val incomplete = mutableListOf<ThreadReference>()
    for (thread in evaluationContext.debugProcess.virtualMachineProxy.allThreads()) {
      if (thread == threadToSkip || !thread.isSuspended) continue
      try {
        val frames = thread.frames()
        if (frames.take(maxDepth).any { it.location().method() in specifiedMethods }) {
          return MethodStackScanResult(MethodStackScanStatus.FOUND, System.currentTimeMillis() - start, emptyList())
        }
        if (frames.size > maxDepth) incomplete.add(thread)
      }
      catch (e: IncompatibleThreadStateException) {
        incomplete.add(thread)
      }
    }
    val status = if (incomplete.isEmpty()) MethodStackScanStatus.NOT_FOUND else MethodStackScanStatus.INCOMPLETE_STACKS
    return MethodStackScanResult(status, System.currentTimeMillis() - start, incomplete)
  }
}
