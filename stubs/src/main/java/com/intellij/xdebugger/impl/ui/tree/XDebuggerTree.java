// Stand-in for the host IDE's tree of debugger values; holds only what this project calls.
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.function.Predicate;

public class XDebuggerTree extends JTree {
  public static final DataKey<XDebuggerTree> XDEBUGGER_TREE_KEY = DataKey.create("xdebugger.tree");
  private final Project project;
  private Predicate<TreeNode> expandOnLoad = node -> false;

  public XDebuggerTree(Project project) {
    super(new DefaultTreeModel(null));
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  /** Nodes that match are expanded, or shown, as soon as they are loaded. */
  public void expandNodesOnLoad(Predicate<TreeNode> nodeFilter) {
    expandOnLoad = nodeFilter;
  }

  /** Shows the root and starts computing its children. */
  public void setRoot(XValueContainerNode<?> root, boolean rootVisible) {
    setRootVisible(rootVisible);
    setShowsRootHandles(!rootVisible);
    ((DefaultTreeModel)getModel()).setRoot(root);
    root.startComputingChildren();
  }

  /** Called by a node once children were added to it. */
  public void childrenLoaded(XValueContainerNode<?> parent) {
    ((DefaultTreeModel)getModel()).nodeStructureChanged(parent);
    for (int i = 0; i < parent.getChildCount(); i++) {
      TreeNode child = parent.getChildAt(i);
      if (expandOnLoad.test(child)) {
        TreePath path = new TreePath(((XValueContainerNode<?>)child).getPath());
        makeVisible(path);
        expandPath(path);
      }
    }
  }
}
