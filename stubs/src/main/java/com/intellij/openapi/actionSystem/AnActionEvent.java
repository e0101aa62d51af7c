// Stand-in for the host IDE's action event; holds only what this project calls.
package com.intellij.openapi.actionSystem;

public class AnActionEvent {
  private final Presentation myPresentation;

  public AnActionEvent(Presentation presentation) {
    myPresentation = presentation;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }
}
