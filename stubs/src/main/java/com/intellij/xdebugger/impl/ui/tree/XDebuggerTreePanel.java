// Stand-in for the host IDE's panel with a tree of debugger values; holds only what this project calls.
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XValueMarkers;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class XDebuggerTreePanel {
  private final XDebuggerTree tree;
  private final JScrollPane mainPanel;

  /**
   * Only the project is used, while the real panel hands the other arguments to its tree.
   */
  public XDebuggerTreePanel(Project project, XDebuggerEditorsProvider editorsProvider, Disposable parentDisposable,
                            XSourcePosition sourcePosition, String popupActionGroupId, XValueMarkers<?, ?> markers) {
    tree = new XDebuggerTree(project);
    mainPanel = new JScrollPane(tree);
  }

  public XDebuggerTree getTree() {
    return tree;
  }

  public JComponent getMainPanel() {
    return mainPanel;
  }
}
