// Stand-in for the host IDE's dumb-aware action; holds only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  public static DumbAwareAction create(Consumer<? super AnActionEvent> actionPerformed) {
    return new DumbAwareAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        actionPerformed.accept(e);
      }
    };
  }
}
