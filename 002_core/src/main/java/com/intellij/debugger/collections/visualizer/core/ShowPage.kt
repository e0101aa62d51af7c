/*
 * Puts a loaded page of elements into the grid on the EDT, setting columns and then rows, and
 * afterwards reports that loading has finished.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DebuggerCollectionGridLoader.showPage(
  elements: List<CollectionElement>,
  source: GridRequestSource,
) {

  withContext(Dispatchers.EDT) {
    // Columns are gathered across all elements, so every row is mapped against the same column
    // list.
    val columns = elements.allColumns()

    modelUpdater.setColumns(columns.mapIndexed { i, columnInfo ->
      DataConsumer.Column(i, columnInfo.displayName, columnInfo.originalColumn.typeName.toSqlType(), columnInfo.originalColumn.typeName, null)
    })

    addRows(elements.map { it.toRow(columns) }, 0).afterLastRowAdded(source)
  }
  // Runs after the EDT block returns, so the tracker is told only once the rows are in.
  loadingTracker.loadingFinished()
}
