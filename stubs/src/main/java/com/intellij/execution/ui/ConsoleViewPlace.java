// Stand-in for the host IDE's console place; holds only what this project calls.
package com.intellij.execution.ui;

public enum ConsoleViewPlace {
  DEFAULT
}
