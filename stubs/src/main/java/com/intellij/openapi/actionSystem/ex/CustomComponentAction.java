// Stand-in for the host IDE's action with its own toolbar component; holds only what this project calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

public interface CustomComponentAction {
  /** The component a toolbar shows for this action in place of its plain button. */
  JComponent createCustomComponent(Presentation presentation, String place);
}
