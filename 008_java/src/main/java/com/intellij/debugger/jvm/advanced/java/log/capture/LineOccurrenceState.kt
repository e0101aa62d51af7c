package com.intellij.debugger.jvm.advanced.java.log.capture

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap

/**
 * Associates each line's start offset with an occurrence index.
 *
 * @property nextOccurrenceIndex The next index to assign to a newly scanned line occurrence.
 * @property occurrenceIndexByLineStartOffset Mapping from the line start offset to its occurrence index.
 */
internal class LineOccurrenceState {
  private var nextOccurrenceIndex: Int = 0
  private val occurrenceIndexByLineStartOffset = Int2IntOpenHashMap().apply {
    // -1 marks an absent offset. Assigned indices start at 0, so they never clash with it.
    defaultReturnValue(UNKNOWN_OCCURRENCE_INDEX)
  }

  /**
   * Returns the occurrence index for the line that starts at [offset].
   *
   * @param offset The start offset of the line occurrence in the doc.
   * @return The assigned index (zero-based) for this occurrence within this state.
   */
  fun getOccurrenceIndex(offset: Int): Int {
    val knownOccurrenceIndex = occurrenceIndexByLineStartOffset.get(offset)
    if (knownOccurrenceIndex != UNKNOWN_OCCURRENCE_INDEX) {
      return knownOccurrenceIndex
    }

    // Indices follow the order of first lookup, not offset order. For example, offsets 40, 0, 40
    // give 0, 1, 0.
    val occurrenceIndex = nextOccurrenceIndex++
    occurrenceIndexByLineStartOffset.put(offset, occurrenceIndex)
    return occurrenceIndex
  }

  private companion object {
    private const val UNKNOWN_OCCURRENCE_INDEX = -1
  }
}
