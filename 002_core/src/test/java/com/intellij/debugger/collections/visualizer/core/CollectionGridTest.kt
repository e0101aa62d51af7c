/*
 * Tests the collection grid against FakeAccessor's 250 generated elements. It covers paging
 * through the hook-up and its loader, a failing load, column naming, the variables view for
 * selected cells, and usage statistics. Loads run on a background scope, so each test waits on a
 * Tracker for one finished load before checking the data or page model. RecordedEvents captures
 * statistics by attaching to a java.util.logging logger and must be closed afterwards.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.run.ui.TableResultPanel
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.collections.visualizer.core.statistics.DebuggerCollectionHookUpListener
import com.intellij.debugger.collections.visualizer.core.statistics.DebuggerCollectionPanelStatisticsCollector
import com.intellij.debugger.collections.visualizer.core.statistics.VisualizerClosedCause
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.Types
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** Records the usage events written to the statistics log. */
class RecordedEvents : Handler() {
  /**
   * Kept in arrival order; publish can be called from several threads, hence the lock on this
   * list.
   */
  val events = mutableListOf<String>()
  private val log = java.util.logging.Logger.getLogger("statistics")

  init {
    log.addHandler(this)
  }

  override fun publish(record: LogRecord) {
    // Keeps only the part after the event group prefix; a message without it is kept whole.
    synchronized(events) { events.add(record.message.substringAfter("debugger.collection.panel.interaction/")) }
  }

  override fun flush() {}

  /**
   * Detaches from the logger; tests call this in finally so it also happens after a failed
   * assertion.
   */
  override fun close() = log.removeHandler(this)
}

class CollectionGridTest {
  private val project = ProjectImpl("test")
  /**
   * SupervisorJob keeps the scope running when one launched load fails, so later loads in the same
   * test still run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** 250 elements (name = "n<i>", age = i); reading row 101 fails. */
  private class FakeAccessor(private val failing: Boolean = false) : XCollectionAccessor {
    // Each call's (start, amount) pair, recorded before the failure check so failing calls appear
    // too.
    val requests = mutableListOf<Pair<Int, Int>>()

    override suspend fun subCollection(start: Int, amount: Int): Flow<CollectionElement> {
      requests.add(start to amount)
      // The IllegalStateException thrown here is an ordinary failure, not a cancellation, so the
      // loader logs it and finishes the load.
      check(!failing) { "broken accessor" }
      // Element i has name "n<i>" and age "<i>", both as text.
      return (start until start + amount).map {
        CollectionElement(it, listOf(CollectionField(ColumnInfo("name", "java.lang.String"), "n$it"), CollectionField(ColumnInfo("age", "int"), "$it")))
      }.asFlow()
    }

    override suspend fun loadMetadata() = XCollectionMetadata(250)

    override suspend fun getValue(row: Int, columnName: String): XValue? {
      // row is the 0-based element index; row 101 throws so a test can check that a failing cell
      // is skipped.
      check(row != 101) { "broken cell" }
      return Cell("$columnName@$row")
    }
  }

  /**
   * A data class, so assertions compare cells by their text.
   */
  private data class Cell(val text: String) : XValue()

  private class Tracker : DebuggerCollectionGridLoaderTracker {
    /**
     * One permit per finished load; await takes one within 10 seconds, so each await matches
     * exactly one loadingFinished.
     */
    private val finished = Semaphore(0)
    override fun loadingStarted() {}
    override fun loadingFinished() = finished.release()
    fun await() = assertTrue(finished.tryAcquire(10, TimeUnit.SECONDS), "loading did not finish")
  }

  /**
   * The first two cell values of each row: name, then age.
   */
  private fun rows(hookUp: DebuggerCollectionHookUp) = hookUp.dataModel.rows.map { row -> (0..1).map { row.getValue(it) } }

  @Test
  fun `pages are loaded through the hook-up`() {
    val tracker = Tracker()
    val accessor = FakeAccessor()
    val hookUp = DebuggerCollectionHookUp(project, accessor, scope, tracker)
    val pageModel = hookUp.pageModel as MultiPageModel<*, *>
    hookUp.init()
    tracker.await()
    assertEquals(100, hookUp.dataModel.rows.size)
    val columns = hookUp.dataModel.columns.map { it as DataConsumer.Column }
    // The types come from toSqlType: java.lang.String is VARCHAR and int is INTEGER.
    assertEquals(listOf("name" to Types.VARCHAR, "age" to Types.INTEGER), columns.map { it.name to it.type })
    assertEquals(listOf("n0", "0"), rows(hookUp)[0])
    assertEquals(1 to 250L, pageModel.pageStart to pageModel.totalRowCount)

    // The next page starts at offset 0 + 100 and is shown as rows 101 to 200.
    hookUp.loader.loadNextPage(GridRequestSource())
    tracker.await()
    assertEquals(listOf("n100", "100"), rows(hookUp)[0])
    assertEquals(101 to 200, pageModel.pageStart to pageModel.pageEnd)

    hookUp.loader.loadLastPage(GridRequestSource())
    tracker.await()
    // The last page starts at 249 / 100 * 100 = 200 and reads only the 50 remaining elements.
    assertEquals(200 to 50, accessor.requests.last())
    assertEquals(50, hookUp.dataModel.rows.size)
    assertEquals(201 to 250, pageModel.pageStart to pageModel.pageEnd)
  }

  @Test
  fun `a failing accessor still ends the load, with no rows`() {
    val tracker = Tracker()
    // Metadata loads, but every subCollection call throws, so the first load ends through the
    // failure path with no rows set.
    val hookUp = DebuggerCollectionHookUp(project, FakeAccessor(failing = true), scope, tracker)
    hookUp.init()
    tracker.await()
    assertEquals(0, hookUp.dataModel.rows.size)
  }

  @Test
  fun `columns sharing a name with other types are told apart`() {
    val page = listOf(
      CollectionElement(0, listOf(CollectionField(ColumnInfo("id", "int"), "1"))),
      CollectionElement(1, listOf(CollectionField(ColumnInfo("id", "java.lang.String"), "a"), CollectionField(ColumnInfo("x", "long"), "2"))))
    val columns = page.allColumns()
    assertEquals(listOf("id (int)", "id (java.lang.String)", "x"), columns.map { it.displayName })
    // Element 1 has no int id, so its first cell is null, followed by its String id and x.
    assertEquals(listOf(null, "a", "2"), (0..2).map { page[1].toRow(columns).getValue(it) })
  }

  @Test
  fun `the variables view shows the selected cells and skips a failing one`() = runBlocking {
    val session = XDebugSessionImpl(project)
    session.init(object : XDebugProcess(session) {
      override fun getEditorsProvider() = object : XDebuggerEditorsProvider() {}
    })
    val tracker = Tracker()
    val accessor = FakeAccessor()
    val hookUp = DebuggerCollectionHookUp(project, accessor, scope, tracker)
    hookUp.init()
    tracker.await()
    // The view works on the second page, so table rows 0 to 2 hold elements 100 to 102.
    hookUp.loader.loadNextPage(GridRequestSource())
    tracker.await()
    val grid = TableResultPanel(project, hookUp)
    SwingUtilities.invokeAndWait {
      // Selection is changed on the event thread, as Swing requires.
      grid.table.setRowSelectionInterval(0, 2)
      grid.table.setColumnSelectionInterval(0, 0)
    }
    val view = DebuggerCollectionVariablesView(grid, accessor, scope)
    assertEquals("Variables", (view.viewComponent as JTabbedPane).getTitleAt(0))

    val received = CompletableDeferred<Pair<XValueChildrenList, Boolean>>()
    val node = object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        received.complete(children to last)
      }
    }
    // The container reports through the node, which completes the deferred; the timeout below
    // stops a missing report from hanging the test.
    DebuggerCollectionVariablesView.MyValueContainer(grid, JPanel(), XDebuggerTree(project), accessor, scope).computeChildren(node)
    val (children, last) = withTimeout(10_000) { received.await() }
    // Element 101 throws in getValue and is left out. The labels carry the 1-based row numbers,
    // while the values carry the 0-based indices.
    assertEquals(listOf("(name#101)" to Cell("name@100"), "(name#103)" to Cell("name@102")),
                 (0 until children.size()).map { children.getName(it) to children.getValue(it) })
    assertTrue(last)
  }

  @Test
  fun `one sort toggle logs sort column once however many pages were loaded`() {
    val recorded = RecordedEvents()
    try {
      val tracker = Tracker()
      val hookUp = DebuggerCollectionHookUp(project, FakeAccessor(), scope, tracker)
      val grid = TableResultPanel(project, hookUp)
      grid.addActiveGridListener(DebuggerCollectionHookUpListener())
      hookUp.init()
      tracker.await()
      hookUp.loader.loadNextPage(GridRequestSource())
      tracker.await()
      // Toggling the sort on column 1 after two page loads must log one sort event, not one per
      // load.
      SwingUtilities.invokeAndWait { grid.table.rowSorter.toggleSortOrder(1) }
      assertEquals(listOf("sort.column test "), recorded.events)
    }
    finally {
      recorded.close()
    }
  }

  @Test
  fun `each usage event is logged with its fields`() {
    val recorded = RecordedEvents()
    try {
      assertTrue(DebuggerCollectionPanelStatisticsCollector::class.java.name in
                   PluginManagerCore.getExtensionClassNames("com.intellij.statistics.counterUsagesCollector"))
      DebuggerCollectionPanelStatisticsCollector.logShown(project)
      DebuggerCollectionPanelStatisticsCollector.logClosed(project, VisualizerClosedCause.AUTO)
      val hookUp = DebuggerCollectionHookUp(project, FakeAccessor(), scope, Tracker())
      val pageModel = hookUp.pageModel as MultiPageModel<*, *>
      // Page size and start are set by hand before the listener runs; the expected list has the
      // page size event with size=50 before the sort event.
      pageModel.pageSize = 50
      pageModel.pageStart = 51
      DebuggerCollectionHookUpListener().onColumnSortingToggled(TableResultPanel(project, hookUp))
      assertEquals(listOf("shown test ", "closed test cause=AUTO", "change.page.size test size=50", "sort.column test "), recorded.events)
    }
    finally {
      recorded.close()
    }
  }
}
