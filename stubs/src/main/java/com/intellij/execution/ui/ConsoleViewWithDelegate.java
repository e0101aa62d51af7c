// Stand-in for the host IDE's console wrapper; holds only what this project calls.
package com.intellij.execution.ui;

public interface ConsoleViewWithDelegate {
  ConsoleView getDelegate();
}
