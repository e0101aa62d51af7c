// Stand-in for the host IDE's logging breakpoint message listener; holds only what this project calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.memory.utils.StackFrameItem;

import java.util.List;

public interface BreakpointLogMessageListener {
  default void onLogMessage(Breakpoint<?> breakpoint, String message, DebugProcessImpl debugProcess, List<StackFrameItem> stack) { }

  default void beforeLoggingBreakpoint(SuspendContextImpl suspendContext) { }
}
