// Stand-in for the host IDE's action group; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myActions;

  public DefaultActionGroup(AnAction... actions) {
    myActions = new ArrayList<>(Arrays.asList(actions));
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return myActions.toArray(new AnAction[0]);
  }
}
