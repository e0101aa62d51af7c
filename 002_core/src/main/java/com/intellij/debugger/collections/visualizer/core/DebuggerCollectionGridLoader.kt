/*
 * Feeds a paged grid from a debugger collection accessor. init reads the collection size once into
 * the page model and then loads offset 0. Each navigation method becomes a load with an element
 * offset; load clamps it, reads that slice on the coroutine scope and hands it to showPage on the
 * UI thread. showPage calls addRows and afterLastRowAdded, which commit the loaded offset and the
 * page bounds. The tracker hears when loading starts and when it finishes or fails.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.run.ui.grid.GridStorageAndModelUpdater
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.sql.Types

/**
 * Loads one page of the collection at a time into the grid; the data model holds the current
 * page only, and the page model tells where it stands (1-based).
 */
internal class DebuggerCollectionGridLoader(
  private val hookUp: GridDataHookUp<GridRow, GridColumn>,
  private val pageModel: MultiPageModel<GridRow, GridColumn>,
  internal val modelUpdater: GridStorageAndModelUpdater,
  private val modelAccessor: XCollectionAccessor,
  private val scope: CoroutineScope,
  internal val loadingTracker: DebuggerCollectionGridLoaderTracker,
) : GridLoader {
  /**
   * Element count from the metadata; 0 until init sets it, or when the metadata is null.
   */
  @Volatile private var size = 0L
  /**
   * Offset of the page on screen. loadingOffset holds the page being loaded until
   * afterLastRowAdded commits it, so a failed load leaves offset unchanged.
   */
  @Volatile private var offset = 0
  @Volatile private var loadingOffset = 0

  fun init() {
    loadingTracker.loadingStarted()
    scope.launch {
      try {
        size = modelAccessor.loadMetadata()?.size ?: 0
        pageModel.totalRowCount = size
      }
      catch (e: Exception) {
        fail(e)
        // The first page is not loaded when the size could not be read.
        return@launch
      }
      load(GridRequestSource(), 0)
    }
  }

  override fun reloadCurrentPage(source: GridRequestSource) = load(source, offset)

  override fun loadNextPage(source: GridRequestSource) = load(source, offset + pageModel.pageSize)

  /**
   * Can go below zero from the first page; load clamps it to 0.
   */
  override fun loadPreviousPage(source: GridRequestSource) = load(source, offset - pageModel.pageSize)

  /**
   * Long division rounds down to a page boundary: size 250 and page size 100 give 249 / 100 * 100
   * = 200; size 0 gives 0.
   */
  override fun loadLastPage(source: GridRequestSource) = load(source, ((size - 1) / pageModel.pageSize * pageModel.pageSize).toInt())

  override fun loadFirstPage(source: GridRequestSource) = load(source, 0)

  /**
   * The last page is cut at the end of the collection: an accessor may not read past it.
   */
  override fun load(source: GridRequestSource, offset: Int) {
    // Clamped to the last element index, or 0 when empty. The amount below is cut at the end:
    // start 200 with size 250 reads min(100, 50) = 50, and an empty collection reads 0.
    val start = offset.coerceIn(0, maxOf(size - 1, 0).toInt())
    loadingTracker.loadingStarted()
    scope.launch {
      try {
        val elements = mutableListOf<CollectionElement>()
        modelAccessor.subCollection(start, minOf(pageModel.pageSize.toLong(), size - start).toInt()).collect(ElementCollector(elements))
        // Set only after the whole slice has been collected.
        loadingOffset = start
        showPage(elements, source)
      }
      catch (e: Exception) {
        fail(e)
      }
    }
  }

  private fun fail(e: Exception) {
    // Rethrows cancellation so the coroutine ends as cancelled, without logging and without
    // reporting the load as finished.
    if (e is CancellationException) throw e
    logger<DebuggerCollectionGridLoader>().warn("Cannot load the collection", e)
    loadingTracker.loadingFinished()
  }

  internal fun addRows(rows: List<GridRow>, firstRowIndex: Int): DebuggerCollectionGridLoader {
    modelUpdater.setRows(firstRowIndex, rows, null)
    return this
  }

  internal fun afterLastRowAdded(source: GridRequestSource) {
    offset = loadingOffset
    // Bounds are 1-based and inclusive: offset 100 with 100 rows gives 101 to 200.
    pageModel.pageEnd = offset + hookUp.dataModel.rows.size
    pageModel.pageStart = offset + 1
    modelUpdater.afterLastRowAdded()
  }
}

internal class DisplayColumn(val displayName: String, val originalColumn: ColumnInfo)

/**
 * Every distinct column of the page in the order first seen; a name shared by columns of
 * different types is told apart by the type.
 */
internal fun List<CollectionElement>.allColumns(): List<DisplayColumn> {
  /**
   * distinct compares whole column infos, so the same name with another type stays a separate
   * column.
   */
  val columns = flatMap { element -> element.fields.map { it.column } }.distinct()
  val shared = columns.groupingBy { it.name }.eachCount().filterValues { it > 1 }.keys
  /**
   * A shared name gets its type appended, as in "id (int)" beside "id (java.lang.String)".
   */
  return columns.map { DisplayColumn(if (it.name in shared) "${it.name} (${it.typeName})" else it.name, it) }
}

/**
 * Maps primitive and boxed Java type names to JDBC type codes; any other name maps to OTHER.
 */
internal fun String.toSqlType(): Int = when (this) {
  "int", "java.lang.Integer" -> Types.INTEGER
  "long", "java.lang.Long" -> Types.BIGINT
  "short", "java.lang.Short" -> Types.SMALLINT
  "byte", "java.lang.Byte" -> Types.TINYINT
  "boolean", "java.lang.Boolean" -> Types.BOOLEAN
  "char", "java.lang.Character" -> Types.CHAR
  "float", "java.lang.Float" -> Types.REAL
  "double", "java.lang.Double" -> Types.DOUBLE
  "java.lang.String" -> Types.VARCHAR
  else -> Types.OTHER
}

internal fun CollectionElement.toRow(columns: List<DisplayColumn>): GridRow {
  // A cell whose column the element has no field for gets null.
  val values = columns.map { column -> fields.firstOrNull { it.column == column.originalColumn }?.columnValue }
  // Row numbers are 1-based: element 0 becomes row 1.
  return DataConsumer.Row.create(globalIndex + 1, values.toTypedArray())
}
