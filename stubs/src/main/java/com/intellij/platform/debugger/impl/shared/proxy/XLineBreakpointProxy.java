// Stand-in for the host IDE's frontend line breakpoint; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared.proxy;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public interface XLineBreakpointProxy extends XBreakpointProxy {
  VirtualFile getFile();

  int getLine();

  XLineBreakpointTypeProxy getType();

  XLineBreakpointVerticalPlacement getVerticalPlacement();

  RangeHighlighter getHighlighter();

  XSourcePosition getSourcePosition();

  /** Null while logging is off. */
  XExpression getLogExpressionObject();

  void setLogExpressionObject(XExpression expression);

  /** The stored expression, whether logging is on or off. */
  XExpression getLogExpressionObjectInt();

  boolean isLogExpressionEnabled();

  void setLogExpressionEnabled(boolean enabled);

  XDebuggerEditorsProvider getEditorsProvider();

  /** Runs the callback after each change that the breakpoint's UI shows. */
  void doUpdateUI(Runnable callback);
}
