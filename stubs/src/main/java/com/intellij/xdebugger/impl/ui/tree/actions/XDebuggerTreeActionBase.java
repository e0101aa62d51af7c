// Stand-in for the host IDE's base of actions on the debugger tree; holds only what this project calls.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

public abstract class XDebuggerTreeActionBase extends AnAction {
  /** The value of the node selected in the context's debugger tree, or null. */
  public static XValue getSelectedValue(DataContext dataContext) {
    XDebuggerTree tree = dataContext.getData(XDebuggerTree.XDEBUGGER_TREE_KEY);
    Object node = tree == null ? null : tree.getLastSelectedPathComponent();
    return node instanceof XValueNodeImpl valueNode ? valueNode.getValueContainer() : null;
  }
}
