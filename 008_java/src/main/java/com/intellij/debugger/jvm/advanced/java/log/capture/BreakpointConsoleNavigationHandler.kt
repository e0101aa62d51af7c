/*
 * Extension point through which plugins can take over navigation from console output to a
 * breakpoint. navigate offers the breakpoint on the EDT to each registered handler in extension
 * order and stops at the first that returns true.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface BreakpointConsoleNavigationHandler {
  companion object {
    private val EP_NAME = ExtensionPointName.create<BreakpointConsoleNavigationHandler>(
      "com.intellij.debugger.jvmBreakpointConsoleNavigationHandler")

    @RequiresEdt
    internal fun navigate(project: Project, breakpoint: XBreakpointBase<*, *, *>): Boolean {
      // A handler that throws is logged and skipped, so later handlers still get a chance; false
      // means no handler took it.
      for (handler in EP_NAME.extensionList) {
        try {
          if (handler.navigateFromConsole(project, breakpoint)) {
            return true
          }
        }
        catch (e: Throwable) {
          // Control-flow exceptions such as cancellation are rethrown rather than logged.
          rethrowControlFlowException(e)
          Logger.getInstance(Companion::class.java).warn("Breakpoint console navigation handler failed", e)
        }
      }
      return false
    }
  }

  @RequiresEdt
  fun navigateFromConsole(project: Project, breakpoint: XBreakpointBase<*, *, *>): Boolean
}
