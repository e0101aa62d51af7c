// Stand-in for the host IDE's tree node of a debugger value container; holds only what this project calls.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/** Children arrive through {@link #addChildren}, from any thread; the tree is updated on the EDT, where they get their parent. */
public abstract class XValueContainerNode<V extends XValueContainer> extends DefaultMutableTreeNode implements XCompositeNode {
  private final XDebuggerTree tree;
  private final V container;
  private final boolean leaf;

  protected XValueContainerNode(XDebuggerTree tree, XValueContainerNode<?> parent, boolean leaf, V container) {
    this.tree = tree;
    this.container = container;
    this.leaf = leaf;
  }

  public V getValueContainer() {
    return container;
  }

  public XDebuggerTree getTree() {
    return tree;
  }

  @Override
  public boolean isLeaf() {
    return leaf;
  }

  public void startComputingChildren() {
    container.computeChildren(this);
  }

  @Override
  public void addChildren(XValueChildrenList children, boolean last) {
    Runnable add = () -> {
      for (int i = 0; i < children.size(); i++) add(new XValueNodeImpl(tree, this, children.getName(i), children.getValue(i)));
      tree.childrenLoaded(this);
    };
    if (SwingUtilities.isEventDispatchThread()) add.run();
    else SwingUtilities.invokeLater(add);
  }
}
