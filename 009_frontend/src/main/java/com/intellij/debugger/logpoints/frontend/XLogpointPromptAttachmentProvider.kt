/*
 * Supplies the attachment for each frontend line breakpoint. It asks the project's
 * XLogpointPromptFactory to create an observer, passing the breakpoint and its coroutine scope.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.platform.debugger.impl.frontend.FrontendXLineBreakpointAttachmentProvider
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointAttachment
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class XLogpointPromptAttachmentProvider : FrontendXLineBreakpointAttachmentProvider {
  override fun createAttachment(breakpoint: XLineBreakpointProxy, breakpointScope: CoroutineScope): XBreakpointAttachment {
    return XLogpointPromptFactory.getInstance(breakpoint.project).createObserver(breakpoint, breakpointScope)
  }
}
