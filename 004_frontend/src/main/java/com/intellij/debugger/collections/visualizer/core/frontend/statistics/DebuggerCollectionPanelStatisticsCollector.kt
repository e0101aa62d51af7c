package com.intellij.debugger.collections.visualizer.core.frontend.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object DebuggerCollectionPanelStatisticsCollector : CounterUsagesCollector() {
  /**
   * The version must be bumped whenever an event or field below changes.
   */
  private val GROUP = EventLogGroup("debugger.collection.panel.interaction", 3)

  override fun getGroup(): EventLogGroup = GROUP

  fun logShown(project: Project) {
    shownEvent.log(project)
  }

  fun logClosed(project: Project, cause: VisualizerClosedCause) {
    closedEvent.log(project, cause)
  }

  fun logSortColumn(project: Project) {
    sortColumnEvent.log(project)
  }

  fun logChangePageSize(project: Project, size: Int) {
    changePageSizeEvent.log(project, size)
  }

  /**
   * These must stay declared after GROUP, because registerEvent needs GROUP to be initialised
   * already.
   */
  private val shownEvent = GROUP.registerEvent("shown")
  private val closedEvent = GROUP.registerEvent("closed", EventFields.Enum("cause", VisualizerClosedCause::class.java))
  private val sortColumnEvent = GROUP.registerEvent("sort.column")
  private val changePageSizeEvent = GROUP.registerEvent("change.page.size", EventFields.Int("size"))
}
