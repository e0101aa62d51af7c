/*
 * Drives the action end to end. It sets up a real XDebugSessionImpl over a paused DebuggeeVm and a
 * debugger tree whose only child, PEOPLE, is selected. It then invokes the registered action with
 * a data context holding the project and the tree. The test polls until the viewer frame appears
 * and its table holds the first page, and checks the column names and one row. Finally it resumes
 * the session, waits for the frame to close, and checks that the statistics log saw a show and an
 * AUTO close, in that order.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.frontend.ShowCollectionViewerAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.FrameWrapper
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.tree.TreePath

class ShowCollectionViewerActionTest {
  /**
   * Polls every 50 ms for up to 20 seconds, and fails with the given description once the deadline
   * has passed.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
      Thread.sleep(50)
    }
  }

  /**
   * Depth-first search of the component tree for the first JTable.
   */
  private fun Container.table(): JTable? = components.firstNotNullOfOrNull { it as? JTable ?: (it as? Container)?.table() }

  @Test
  fun `the action opens the viewer on a debuggee's list and closes it when the session resumes`() {
    val events = mutableListOf<String>()
    // Records each statistics log message with the event-group prefix cut off. The list is locked
    // because publish runs on the logging threads while the test thread reads it at the end.
    val recorder = object : Handler() {
      override fun publish(record: LogRecord) {
        synchronized(events) { events.add(record.message.substringAfter("debugger.collection.panel.interaction/")) }
      }
      override fun flush() {}
      override fun close() {}
    }
    val statistics = Logger.getLogger("statistics")
    statistics.addHandler(recorder)
    DebuggeeVm().use { debuggee ->
      val project = debuggee.project
      val session = XDebugSessionImpl(project)
      // The process is as small as session init allows: only an empty editors provider.
      session.init(object : XDebugProcess(session) {
        override fun getEditorsProvider() = object : XDebuggerEditorsProvider() {}
      })
      val tree = XDebuggerTree(project)
      val variables = object : XValueContainer() {
        override fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList().apply { add("PEOPLE", debuggee.javaValue("PEOPLE")) }, true)
      }
      val root = object : XValueContainerNode<XValueContainer>(tree, null, false, variables) {}
      tree.setRoot(root, false)
      // The selection is changed on the EDT, as Swing requires; it selects the PEOPLE child below
      // the root.
      SwingUtilities.invokeAndWait { tree.selectionPath = TreePath(arrayOf(root, root.getChildAt(0))) }

      val action = ActionManager.getInstance().getAction("Debugger.ShowCollectionViewer")
      assertInstanceOf(ShowCollectionViewerAction::class.java, action)
      // The data context answers only the project and the tree keys; every other key gives null.
      val data = mapOf("project" to project, XDebuggerTree.XDEBUGGER_TREE_KEY.name to tree)
      action.actionPerformed(AnActionEvent({ data[it] }, action.templatePresentation))

      waitFor("the viewer") { FrameWrapper.getOpenFrames().isNotEmpty() }
      val table = FrameWrapper.getOpenFrames().single().component.table()!!
      // 100 rows means the first page has loaded, not all 250 elements.
      waitFor("the first page") { table.rowCount == 100 }
      SwingUtilities.invokeAndWait {
        assertEquals(listOf("name", "age"), (0 until table.columnCount).map { table.getColumnName(it) })
        // Row 99 holds the record with name "p99" and age 99, both shown as text.
        assertEquals(listOf("p99", "99"), (0..1).map { table.getValueAt(99, it) })
      }

      // Resuming fires sessionResumed, which closes the viewer with cause AUTO.
      session.resume()
      waitFor("the viewer to close") { FrameWrapper.getOpenFrames().isEmpty() }
      // "debuggee" here is the project's name, which the statistics messages include.
      assertEquals(listOf("shown debuggee ", "closed debuggee cause=AUTO"), events)
    }
    statistics.removeHandler(recorder)
  }
}
