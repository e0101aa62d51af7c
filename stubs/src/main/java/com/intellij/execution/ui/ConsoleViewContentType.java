// Stand-in for the host IDE's console content type; holds only what this project calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.util.Key;

public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");

  private final String myName;

  public ConsoleViewContentType(String name) {
    myName = name;
  }

  /**
   * Coloured output types lose their colour, becoming plain normal or error output, unlike the
   * IDE.
   */
  public static ConsoleViewContentType getConsoleViewType(Key<?> outputType) {
    if (ProcessOutputType.isStderr(outputType)) return ERROR_OUTPUT;
    if (ProcessOutputType.isStdout(outputType)) return NORMAL_OUTPUT;
    return SYSTEM_OUTPUT;
  }

  @Override
  public String toString() {
    return myName;
  }
}
