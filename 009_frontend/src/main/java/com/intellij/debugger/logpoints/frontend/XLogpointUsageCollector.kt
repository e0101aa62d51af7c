/*
 * Records logpoint usage as counter events in the statistics group debugger.logpoints, version 1.
 * Each log method passes its arguments straight to one registered event whose fields take them in
 * the same order. Callers need no event objects of their own.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import kotlin.time.Duration

internal object XLogpointUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("debugger.logpoints", 1)

  private val SOURCE_FIELD = EventFields.Enum<XLogpointRemovalSource>("source")
  private val LIFETIME_FIELD = EventFields.Long("lifetime_ms")
  private val LINES_FIELD = EventFields.Int("lines")
  private val ZERO_INDENT_LINES_FIELD = EventFields.Int("zero_indent_lines")
  private val DIRECTION_FIELD = EventFields.Enum<XLogpointArrowNavigationDirection>("direction")

  private val ADDED = GROUP.registerEvent("added")
  /**
   * A removal carries the reason given by the caller and the lifetime passed in, in milliseconds.
   */
  private val REMOVED = GROUP.registerEvent("removed", SOURCE_FIELD, LIFETIME_FIELD)
  /**
   * The tests read these fields as "lines=N zero_indent_lines=M". One typed line with no leading
   * whitespace gives 1 and 1.
   */
  private val EXPRESSION_SAVED = GROUP.registerEvent("expression.saved", LINES_FIELD, ZERO_INDENT_LINES_FIELD)
  private val ARROW_NAVIGATION = GROUP.registerEvent("arrow.navigation", DIRECTION_FIELD)

  override fun getGroup(): EventLogGroup = GROUP

  fun logAdded(project: Project) = ADDED.log(project)

  /**
   * inWholeMilliseconds truncates toward zero, so a lifetime of 1.9 ms is logged as 1 and anything
   * under a millisecond as 0.
   */
  fun logRemoved(project: Project, source: XLogpointRemovalSource, lifetime: Duration) =
    REMOVED.log(project, source, lifetime.inWholeMilliseconds)

  fun logExpressionSaved(project: Project, allLines: Int, zeroIndentLines: Int) =
    EXPRESSION_SAVED.log(project, allLines, zeroIndentLines)

  fun logArrowNavigation(project: Project, direction: XLogpointArrowNavigationDirection) =
    ARROW_NAVIGATION.log(project, direction)
}
