// Stand-in for the host IDE's refactoring message bundle; holds only what this project calls.
package com.intellij.refactoring;

import java.util.ResourceBundle;

public class RefactorJBundle {
  private static final ResourceBundle bundle = ResourceBundle.getBundle("com.intellij.refactoring.RefactorJBundle");

  public static String message(String key) {
    return bundle.getString(key);
  }
}
