// Stand-in for the host IDE's focus manager; holds only what this project calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager ourInstance = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) {
    return ourInstance;
  }

  public void requestFocus(Component component, boolean forced) {
    component.requestFocusInWindow();
  }
}
