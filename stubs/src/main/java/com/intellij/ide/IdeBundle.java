// Stand-in for the host IDE's message bundle; holds only what this project calls.
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class IdeBundle {
  private IdeBundle() { }

  public static String message(String key, Object... params) {
    return MessageFormat.format(ResourceBundle.getBundle("messages.IdeBundle").getString(key), params);
  }
}
