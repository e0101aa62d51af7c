// Stand-in for the host IDE's coroutine scope helpers; holds only what this project calls.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A disposable that is disposed when the scope's job completes. */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable()
  coroutineContext[Job]!!.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}

/** Runs [action] once the scope is cancelled, in the scope's context but not cancellable itself. */
fun CoroutineScope.awaitCancellationAndInvoke(action: suspend () -> Unit) {
  launch(start = CoroutineStart.UNDISPATCHED) {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable) {
        action()
      }
    }
  }
}
