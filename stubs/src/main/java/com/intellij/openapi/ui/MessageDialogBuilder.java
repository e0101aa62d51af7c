// Stand-in for the host IDE's message dialog builder; holds only what this project calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

/** An OK/Cancel question; with no screen and no test answer the answer is Cancel. */
public final class MessageDialogBuilder {
  private final String myTitle;
  private final String myMessage;
  private Icon myIcon;

  private MessageDialogBuilder(String title, String message) {
    myTitle = title;
    myMessage = message;
  }

  public static MessageDialogBuilder okCancel(String title, String message) {
    return new MessageDialogBuilder(title, message);
  }

  public MessageDialogBuilder icon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public boolean ask(Project project) {
    TestDialog testDialog = TestDialogManager.getTestDialog();
    if (testDialog != null) return testDialog.show(myMessage) == Messages.OK;
    if (GraphicsEnvironment.isHeadless()) return false;
    return JOptionPane.showConfirmDialog(null, myMessage, myTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, myIcon) == JOptionPane.OK_OPTION;
  }
}
