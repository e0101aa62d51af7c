/*
 * Reports console navigation usage as counter events. It covers clicks on navigable lines and
 * stack trace entries, highlighted lines per output kind, and how lines from the process matched
 * reports from the agent. Highlighted lines are counted per debug process through
 * StatisticsStorage, under one key per output kind. logHighlightedLinesTotals then reads and
 * clears those counters and logs one event per kind. logMatchingStats turns a
 * MessageMatchingCounter into ratios and totals.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.statistics.StatisticsStorage
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

object NavigationStatisticsCollector : CounterUsagesCollector() {
  /**
   * The group version is passed with every event registered on this group.
   */
  private val GROUP = EventLogGroup("debugger.jvm.console.navigation", version = 3)

  override fun getGroup() = GROUP

  private val outputKind = EventFields.Enum<OutputKind>("output_kind")

  private val navigableLineClicked = GROUP.registerEvent("navigable.line.clicked", outputKind)

  private val stackTraceEntryClicked = GROUP.registerEvent("stack.trace.entry.clicked")

  private val stackTraceClosedWithoutNavigation = GROUP.registerEvent("stack.trace.closed.without.navigation")

  private val highlightedLinesTotal = GROUP.registerEvent(
    "highlighted.lines.total",
    outputKind, EventFields.Count,
  )

  private val matchedFromAgentRatio = EventFields.Double("matched_from_agent_ratio")
  private val matchedFromProcessRatio = EventFields.Double("matched_from_process_ratio")
  private val totalReportedFromAgent = EventFields.Long("total_reported_from_agent")
  private val totalReportedFromProcess = EventFields.Long("total_reported_from_process")

  /**
   * Vararg event, so each call supplies its fields as pairs built with "with".
   */
  private val matchingStats = GROUP.registerVarargEvent(
    "matching.stats",
    matchedFromAgentRatio,
    matchedFromProcessRatio,
    totalReportedFromAgent,
    totalReportedFromProcess,
  )

  fun logNavigableLineClicked(project: Project, kind: OutputKind) {
    navigableLineClicked.log(project, kind)
  }

  fun logStackTraceEntryClicked(project: Project) {
    stackTraceEntryClicked.log(project)
  }

  fun logStackTraceClosedWithoutNavigation(project: Project) {
    stackTraceClosedWithoutNavigation.log(project)
  }

  /**
   * Builds one key per OutputKind entry, so increments and collection for a kind share a key.
   * getValue cannot miss because every entry is mapped.
   */
  private val highlightedLineCounterKeys = OutputKind.entries.associateWith { outputKind ->
    Key.create<Long>("debugger.navigation.highlighted.lines.${outputKind.name}")
  }

  private fun highlightedLineCounterKey(kind: OutputKind): Key<Long> {
    return highlightedLineCounterKeys.getValue(kind)
  }

  fun recordHighlightedLine(debugProcess: DebugProcess, kind: OutputKind) {
    StatisticsStorage.incrementCounter(debugProcess, highlightedLineCounterKey(kind))
  }

  fun logHighlightedLinesTotals(debugProcess: DebugProcess) {
    for (kind in OutputKind.entries) {
      val counterValue = StatisticsStorage.collectAndClearCounter(debugProcess, highlightedLineCounterKey(kind))
      // Counters are Long but the count field takes an Int, so values above Int.MAX_VALUE are
      // clamped before conversion.
      highlightedLinesTotal.log(debugProcess.project, kind, counterValue.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }
  }

  internal fun logMatchingStats(project: Project, counter: MessageMatchingCounter) {
    val matched = counter.matched
    val discardedFromProcess = counter.discardedFromProcess
    val discardedFromAgent = counter.discardedFromAgent

    // A matched line was reported by both sources, so it counts toward both totals. For example,
    // matched 8, discardedFromProcess 2 and discardedFromAgent 0 give a process total of 10 with
    // ratio 0.8, and an agent total of 8 with ratio 1.0.
    val reportedByProcess = matched + discardedFromProcess
    val reportedByAgent = matched + discardedFromAgent

    // A source that reported nothing yields 0.0 rather than dividing by zero.
    val agentMatchedRatio = if (reportedByAgent == 0L) 0.0 else matched.toDouble() / reportedByAgent
    val processMatchedRatio = if (reportedByProcess == 0L) 0.0 else matched.toDouble() / reportedByProcess

    matchingStats.log(
      project,
      matchedFromAgentRatio with agentMatchedRatio,
      matchedFromProcessRatio with processMatchedRatio,
      totalReportedFromAgent with reportedByAgent,
      totalReportedFromProcess with reportedByProcess,
    )
  }
}
