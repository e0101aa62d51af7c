package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler

internal fun wrapDebuggerProcessHandler(delegate: ProcessHandler): DebuggerProcessHandlerWrapper {
  // A BaseProcessHandler gets its own wrapper; any other handler falls back to the generic one.
  return when (delegate) {
    is BaseProcessHandler<*> -> BaseDebuggerProcessHandlerWrapper(delegate)
    else -> ProcessDebuggerProcessHandlerWrapper(delegate)
  }
}
