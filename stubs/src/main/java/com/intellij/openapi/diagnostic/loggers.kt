// Stand-in for the host IDE's logger helpers; holds only what this project calls.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles
import java.util.concurrent.CancellationException

/** The logger of the calling file. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** Rethrows cancellation, which must never be logged or swallowed. */
fun rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException) throw e
}

@JvmName("rethrowControlFlowExceptionOf")
fun Throwable.rethrowControlFlowException(): Unit = rethrowControlFlowException(this)
