// Stand-in for the host IDE's test dialog switch; holds only what this project calls.
package com.intellij.openapi.ui;

public final class TestDialogManager {
  private static volatile TestDialog ourTestDialog;

  private TestDialogManager() { }

  /** Answers the dialogs in place of a user; null shows them again. */
  public static void setTestDialog(TestDialog dialog) {
    ourTestDialog = dialog;
  }

  static TestDialog getTestDialog() {
    return ourTestDialog;
  }
}
