// Stand-in for the host IDE's test dialog answer; holds only what this project calls.
package com.intellij.openapi.ui;

public interface TestDialog {
  /** The exit code the dialog with this message returns. */
  int show(String message);
}
