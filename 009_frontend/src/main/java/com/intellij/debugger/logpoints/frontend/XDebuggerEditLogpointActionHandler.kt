/*
 * Edits a breakpoint by focusing its inline logpoint prompt when one is found, and otherwise falls
 * back to the standard breakpoint editor, with the selected placement fixed between lines.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import com.intellij.xdebugger.impl.actions.XDebuggerEditBreakpointActionHandler
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class XDebuggerEditLogpointActionHandler : XDebuggerEditBreakpointActionHandler() {
  override fun getSelectedBreakpointPlacement(): XLineBreakpointVerticalPlacement {
    return XLineBreakpointVerticalPlacement.INTER_LINE
  }

  /**
   * A logpoint is edited in its inline prompt, which gets the focus.
   */
  override fun editBreakpoint(project: Project, editor: Editor, breakpoint: XBreakpointProxy) {
    val file = (breakpoint as? XLineBreakpointProxy)?.file
    // The fallback runs when the breakpoint is not a line breakpoint, has no file, has no prompt
    // for its id, or focus() does not return true.
    if (file == null || XLogpointPromptFactory.getInstance(project).findPrompt(file, breakpoint.id)?.focus() != true) {
      super.editBreakpoint(project, editor, breakpoint)
    }
  }
}
