/*
 * Supplies a ConsoleFilter only while LogCapture is enabled and an empty filter array otherwise.
 * Each call builds a fresh LazyConsoleResources for the given project and console, and the filter
 * reads its navigation state from it.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapture
import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

internal class ConsoleFilterProvider : ConsoleDependentFilterProvider() {

  override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<Filter> {
    if (!LogCapture.isEnabled) {
      return Filter.EMPTY_ARRAY
    }

    val resources = LazyConsoleResources(project, consoleView)

    return arrayOf(
      ConsoleFilter(resources),
    )
  }
}
