/*
 * Defines a counter usage group for the collection panel and gives one logging call per event.
 * Listeners and the panel call these with a project, and each call records one event in the group.
 * The close event carries a cause enum field, and the page-size event carries an integer size
 * field.
 */
package com.intellij.debugger.collections.visualizer.core.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

@Suppress("UnstableApiUsage")
object DebuggerCollectionPanelStatisticsCollector : CounterUsagesCollector() {
  /**
   * GROUP must stay above the event properties, because each of them registers itself on it while
   * the object initializes.
   */
  private val GROUP = EventLogGroup("debugger.collection.panel.interaction", 3)

  override fun getGroup() = GROUP

  fun logShown(project: Project) = shownEvent.log(project)

  fun logClosed(project: Project, cause: VisualizerClosedCause) = closedEvent.log(project, cause)

  fun logSortColumn(project: Project) = sortColumnEvent.log(project)

  fun logChangePageSize(project: Project, size: Int) = changePageSizeEvent.log(project, size)

  private val shownEvent = GROUP.registerEvent("shown")

  /**
   * The cause field stores which VisualizerClosedCause value ended the panel.
   */
  private val closedEvent = GROUP.registerEvent(
    "closed",
    EventFields.Enum<VisualizerClosedCause>(
      "cause"))

  private val sortColumnEvent = GROUP.registerEvent("sort.column")

  private val changePageSizeEvent = GROUP.registerEvent("change.page.size", EventFields.Int("size"))
}
