/*
 * Toggles a line breakpoint placed between lines, the placement used by this package's logpoint
 * actions, and shows the non-suspending breakpoint icon on the Touch Bar.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.icons.AllIcons
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import com.intellij.xdebugger.impl.DebuggerSupport
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.actions.ToggleLineBreakpointAction
import com.intellij.xdebugger.impl.actions.handlers.XToggleLineBreakpointActionHandler
import javax.swing.Icon
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class ToggleLogpointAction : ToggleLineBreakpointAction() {
  /**
   * The handler is built once per action and returned for any DebuggerSupport, and it uses the
   * INTER_LINE placement that getExpectedVerticalPlacement also reports.
   */
  private val handler = XToggleLineBreakpointActionHandler(false, XLineBreakpointVerticalPlacement.INTER_LINE)

  override fun getHandler(debuggerSupport: DebuggerSupport): DebuggerActionHandler = handler

  override fun getTouchbarIcon(): Icon = AllIcons.Debugger.Db_no_suspend_breakpoint

  override fun getExpectedVerticalPlacement(): XLineBreakpointVerticalPlacement = XLineBreakpointVerticalPlacement.INTER_LINE
}
