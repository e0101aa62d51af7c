// Stand-in for the host IDE's tree node that receives children; holds only what this project calls.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
  /** {@code last} tells that no more children will come. */
  void addChildren(XValueChildrenList children, boolean last);
}
