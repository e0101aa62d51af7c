// Stand-in for the host IDE's execution console; holds only what this project calls.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
