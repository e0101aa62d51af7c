// Stand-in for the host IDE's Java console decorator extension; holds only what this project calls.
package com.intellij.execution.application;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.ui.ConsoleView;

public abstract class JavaConsoleDecorator {
  public abstract ConsoleView decorateConsole(ConsoleView console, RunConfigurationBase<?> runConfiguration, Executor executor);
}
