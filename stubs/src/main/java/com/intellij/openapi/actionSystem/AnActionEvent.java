// Stand-in for the host IDE's action event; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Presentation myPresentation;
  private final DataContext myDataContext;

  public AnActionEvent(Presentation presentation) {
    this(dataId -> null, presentation);
  }

  public AnActionEvent(DataContext dataContext, Presentation presentation) {
    myDataContext = dataContext;
    myPresentation = presentation;
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public Project getProject() {
    return CommonDataKeys.PROJECT.getData(myDataContext);
  }

  public Presentation getPresentation() {
    return myPresentation;
  }
}
