// Stand-in for the host IDE's console filter provider; holds only what this project calls.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public abstract class ConsoleDependentFilterProvider {
  public abstract Filter[] getDefaultFilters(ConsoleView consoleView, Project project, GlobalSearchScope scope);
}
