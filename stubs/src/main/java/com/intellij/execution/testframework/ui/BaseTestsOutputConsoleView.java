// Stand-in for the host IDE's test output console; holds only what this project calls.
package com.intellij.execution.testframework.ui;

import com.intellij.execution.ui.ConsoleView;

public abstract class BaseTestsOutputConsoleView implements ConsoleView {
  public abstract ConsoleView getConsole();
}
