/*
 * Links the nth registered occurrence of a text to navigation info kept in a
 * NavigationInfoStorage, so a later lookup by that text can find it. Registration numbers
 * occurrences of each text in arrival order. Lookups get their index from per-line state, which
 * turns a console offset into an occurrence index.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal class NavigationInfoState(private val storage: NavigationInfoStorage) {

  /**
   * Maps text to occurrence index to info; only occurrences whose id resolved get an entry.
   */
  private val navigationInfoByLineOccurrence = ConcurrentHashMap<String, ConcurrentHashMap<Int, NavigationInfo>>()
  private val inputOccurrenceCountByLine = Object2IntOpenHashMap<String>()
  private val outputOccurrenceStateByLine = HashMap<String, LineOccurrenceState>()

  fun clear() {
    navigationInfoByLineOccurrence.clear()
    synchronized(inputOccurrenceCountByLine) {
      inputOccurrenceCountByLine.clear()
    }
    synchronized(outputOccurrenceStateByLine) {
      outputOccurrenceStateByLine.clear()
    }
  }

  fun registerInputLineOccurrence(text: String, navigationInfoId: Long?) {
    // addTo returns the count before adding, so the first occurrence of a text gets index 0 and
    // the second gets 1. The count grows even when the id is null or unknown, which keeps later
    // indices aligned.
    val occurrenceIndex = synchronized(inputOccurrenceCountByLine) {
      inputOccurrenceCountByLine.addTo(text, 1)
    }
    val navigationInfo = navigationInfoId?.let { storage.findNavigationInfo(it) } ?: return
    navigationInfoByLineOccurrence
      .computeIfAbsent(text) { ConcurrentHashMap() }[occurrenceIndex] = navigationInfo
  }

  fun findNavigationInfoForNextOccurrence(line: String, offset: Int): NavigationInfo? {
    val occurrenceIndex = synchronized(outputOccurrenceStateByLine) {
      // A missing text gets fresh state, so the index comes from state kept across calls.
      outputOccurrenceStateByLine.getOrPut(line, ::LineOccurrenceState).getOccurrenceIndex(offset)
    }
    return navigationInfoByLineOccurrence[line]?.get(occurrenceIndex)
  }

  /**
   * Dropping offset state makes the next lookups number occurrences again from the start.
   */
  fun clearOccurrencesOffsetsOnConsoleRehighlight() {
    synchronized(outputOccurrenceStateByLine) {
      outputOccurrenceStateByLine.clear()
    }
  }
}
