// Stand-in for the host IDE's action event; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/**
 * Unlike the IDE's event, it has no place, input event or modifiers.
 */
public class AnActionEvent {
  private final DataContext myDataContext;
  private final Presentation myPresentation;

  public AnActionEvent(Presentation presentation) {
    this(DataContext.EMPTY_CONTEXT, presentation);
  }

  public AnActionEvent(DataContext dataContext, Presentation presentation) {
    myDataContext = dataContext;
    myPresentation = presentation;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public <T> T getData(DataKey<T> key) {
    return myDataContext.getData(key);
  }

  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }
}
