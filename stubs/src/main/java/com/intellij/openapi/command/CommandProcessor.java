// Stand-in for the host IDE's command processor; holds only what this project calls.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class CommandProcessor {
  private static final CommandProcessor instance = new CommandProcessor();

  public static CommandProcessor getInstance() {
    return instance;
  }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    command.run();
  }
}
