// Stand-in for the host IDE's tree node of a named debugger value; holds only what this project calls.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;

public class XValueNodeImpl extends XValueContainerNode<XValue> {
  private final String name;

  public XValueNodeImpl(XDebuggerTree tree, XValueContainerNode<?> parent, String name, XValue value) {
    super(tree, parent, true, value);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name + " = " + getValueContainer();
  }
}
