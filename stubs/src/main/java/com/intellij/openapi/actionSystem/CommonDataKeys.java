// Stand-in for the host IDE's common data context keys; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public final class CommonDataKeys {
  public static final DataKey<Project> PROJECT = DataKey.create("project");

  private CommonDataKeys() {
  }
}
