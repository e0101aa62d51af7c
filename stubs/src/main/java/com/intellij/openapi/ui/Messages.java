// Stand-in for the host IDE's message dialogs; holds only what this project calls.
package com.intellij.openapi.ui;

import javax.swing.Icon;
import javax.swing.UIManager;

public class Messages {
  public static final int OK = 0;

  public static Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }
}
