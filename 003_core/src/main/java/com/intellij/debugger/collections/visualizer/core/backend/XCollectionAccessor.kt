package com.intellij.debugger.collections.visualizer.core.backend

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.xdebugger.frame.XValue
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/**
 * Reads one collection of the debuggee, a page at a time. Rows are 0-based indices into the
 * whole collection.
 */
@ApiStatus.Experimental
interface XCollectionAccessor {
  suspend fun subCollection(start: Int, amount: Int): Flow<CollectionElement>

  suspend fun loadMetadata(): XCollectionMetadata?

  /**
   * The value of one cell, or null when the element has no such column.
   */
  suspend fun getValue(row: Int, columnName: String): XValue?
}
