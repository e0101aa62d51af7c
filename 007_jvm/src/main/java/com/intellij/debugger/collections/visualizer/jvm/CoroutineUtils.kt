/*
 * Suspends until the given block runs in the debugger context of this evaluation's suspend
 * context, then returns the block's result.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.withDebugContext
import com.intellij.debugger.impl.PrioritizedTask

public suspend fun <T> EvaluationContextImpl.runInDmt(block: () -> T): T {
    // The block is queued at HIGH priority rather than a lower one.
    return withDebugContext(suspendContext, PrioritizedTask.Priority.HIGH, block)
}
