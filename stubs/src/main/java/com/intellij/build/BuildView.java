// Stand-in for the host IDE's build view; holds only what this project calls.
package com.intellij.build;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;

public abstract class BuildView implements ConsoleView {
  public abstract ExecutionConsole getConsoleView();
}
