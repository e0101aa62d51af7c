/*
 * Shows the selected cells of a data grid as a debugger variables tree inside a single Variables
 * tab. The view builds an XDebuggerTree for the current debug session, and the tree's root is a
 * MyValueContainer. When the tree asks for children, the container reads the grid's current row
 * and column selection, maps each cell to a global row and a column name, and asks the
 * XCollectionAccessor for a debugger value. Calling update() throws away the old tree and builds a
 * new one, so the tree shows whatever is selected at that moment.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.RemovableView
import com.intellij.database.run.ui.TableResultPanel
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.tabs.TabInfo
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerBundle
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreePanel
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebuggerCollectionVariablesView(private val grid: TableResultPanel,
                                      private val modelAccessor: XCollectionAccessor,
                                      private val scope: CoroutineScope) : RemovableView {
  /**
   * Holds the debugger tree; it is cleared and refilled on every update().
   */
  private val panel = BorderLayoutPanel()
  private val tabs: JBRunnerTabs
  private val myViewComponent: JComponent?

  init {
    val tabs = JBRunnerTabs(grid.project, grid)
    tabs.addTab(TabInfo(panel).setText(XDebuggerBundle.message("debugger.session.tab.variables.title")))
    this.tabs = tabs
    // The tree is built once during construction; later rebuilds come only from explicit update()
    // calls.
    update()
    myViewComponent = tabs
  }

  fun update() {
    buildDebuggerTree(panel)
  }

  override fun getViewComponent(): JComponent? {
    return myViewComponent
  }

  override fun onRemoved() {
  }

  class MyValueContainer(val grid: DataGrid, val panel: JPanel,
                         val tree: XDebuggerTree,
                         val modelAccessor: XCollectionAccessor,
                         val scope: CoroutineScope) : XValueContainer() {
    /**
     * Children are gathered in a coroutine on the EDT because they read Swing selection state, so
     * the node is filled only once that coroutine runs.
     */
    override fun computeChildren(node: XCompositeNode) {
      scope.launch(Dispatchers.EDT) {
        val children = XValueChildrenList()
        val hookUp = grid.dataHookup
        val selectedRows = grid.selectionModel.selectedRows.asList()
        val selectedColumns = grid.selectionModel.selectedColumns.asList()
        // A single selected cell gets its children expanded right away
        if (selectedRows.size == 1 && selectedColumns.size == 1) {
          tree.expandNodesOnLoad { it.parent == node }
        }
        for (localRow in selectedRows) {
          for (selectedColumn in selectedColumns) {
            // Selected rows are local to the page and pageStart is 1-based, so on a page starting
            // at 101, local row 3 maps to global row 103.
            val globalRow = hookUp.pageModel.pageStart - 1 + localRow.value
            val column = hookUp.dataModel.getColumn(selectedColumn) as? GridColumn
            // Falls back to the column index as text when the model's column is not a GridColumn.
            val columnName = column?.name ?: selectedColumn.value.toString()
            // A failing accessor is logged and that cell is skipped, so one bad element does not
            // abort the rest of the selection.
            val value = try {
              modelAccessor.getValue(globalRow, columnName)
            } catch (t: Throwable) {
              Logger.getInstance(DebuggerCollectionVariablesView::class.java)
                .warn("Cannot get access to the element, accessor failed with the exception", t)
              null
            }
            if (value != null) {
              // Labels show the column name and a 1-based row number, so global row 103 in column
              // age becomes (age#104).
              children.add("($columnName#${globalRow + 1})", value)
            }
          }
        }
        // The true flag marks this as the last batch of children for the node.
        node.addChildren(children, true)
        panel.revalidate()
        panel.repaint()
      }
    }
  }

  /**
   * Needs an active debug session, because the current session is cast to XDebugSessionImpl.
   */
  private fun buildDebuggerTree(panel: JPanel) {
    panel.removeAll()
    val currentSession = XDebuggerManager.getInstance(grid.project).currentSession as XDebugSessionImpl
    val debuggerTreePanel = createDebuggerTreePanel(currentSession)
    val container = MyValueContainer(grid, panel, debuggerTreePanel.tree, modelAccessor, scope)
    // The root has no parent node, is not a leaf, and takes its children from the container.
    val root = object : XValueContainerNode<MyValueContainer>(debuggerTreePanel.tree, null, false, container) {}
    // The root is hidden, so the cell values appear as top-level entries.
    debuggerTreePanel.tree.setRoot(root, false)
    panel.add(debuggerTreePanel.mainPanel)
  }

  /**
   * Builds the tree panel from the session's editors provider, current position and value markers,
   * with the grid as its parent component.
   */
  private fun createDebuggerTreePanel(session: XDebugSession): XDebuggerTreePanel {
    val currentSession = XDebuggerManager.getInstance(session.project).currentSession
    val editorsProvider: XDebuggerEditorsProvider = currentSession!!.debugProcess.editorsProvider
    val position: XSourcePosition? = session.currentPosition
    return XDebuggerTreePanel(
      (session as XDebugSessionImpl).project, editorsProvider,
      grid,
      position,
      "XDebugger.Inspect.Tree.Popup",
      session.valueMarkers)
  }
}
