// Stand-in for the host IDE's container of debugger values; holds only what this project calls.
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
  /** Called when the node is shown; a container without children reports an empty last batch. */
  public void computeChildren(XCompositeNode node) {
    node.addChildren(new XValueChildrenList(), true);
  }
}
