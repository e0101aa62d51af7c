package com.intellij.debugger.logpoints.shared

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

/**
 * Lets a language give logpoint prompts their own editors provider; without one the
 * breakpoint's own provider is used.
 */
interface XLogpointEditorsProviderFactory {
  fun createEditorsProvider(breakpoint: XLineBreakpointProxy): XDebuggerEditorsProvider?

  companion object {
    private val EP_NAME = ExtensionPointName<XLogpointEditorsProviderFactory>("com.intellij.xdebugger.logpointEditorsProviderFactory")

    @JvmStatic
    fun getEditorsProvider(breakpoint: XLineBreakpointProxy): XDebuggerEditorsProvider? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.createEditorsProvider(breakpoint) }
  }
}
