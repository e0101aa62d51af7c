// Stand-in for the host IDE's tabs of a run or debug view; holds only what this project calls.
package com.intellij.execution.ui.layout.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.tabs.TabInfo;

import javax.swing.JTabbedPane;

public class JBRunnerTabs extends JTabbedPane {
  public JBRunnerTabs(Project project, Disposable parentDisposable) {
  }

  public TabInfo addTab(TabInfo info) {
    addTab(info.getText(), info.getComponent());
    return info;
  }
}
