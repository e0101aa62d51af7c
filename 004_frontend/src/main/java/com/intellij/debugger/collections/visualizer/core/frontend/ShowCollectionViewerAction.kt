/*
 * Opens the collection viewer in two phases. In a coroutine of the session, it resolves the
 * selected value to a backend accessor id and its metadata. Then, on the EDT, it builds a
 * TableResultPanel fed by DebuggerCollectionHookUp beside a DebuggerCollectionVariablesView over a
 * RemoteCollectionAccessor, and shows them in a FrameWrapper. The viewer's coroutines run in a
 * child scope of the session's scope. Disposing the frame cancels that scope, removes the view,
 * disposes the grid and logs the close with its cause. A resumed or stopped session marks the
 * cause as AUTO and closes the frame.
 */
package com.intellij.debugger.collections.visualizer.core.frontend

import com.intellij.database.run.ui.TableResultPanel
import com.intellij.debugger.collections.visualizer.core.DebuggerCollectionGridLoaderTracker
import com.intellij.debugger.collections.visualizer.core.DebuggerCollectionHookUp
import com.intellij.debugger.collections.visualizer.core.DebuggerCollectionVariablesView
import com.intellij.debugger.collections.visualizer.core.DebuggerCollectionVisualizerBundle
import com.intellij.debugger.collections.visualizer.core.XCollectionAccessorId
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.collections.visualizer.core.XCollectionViewerApi
import com.intellij.debugger.collections.visualizer.core.statistics.DebuggerCollectionHookUpListener
import com.intellij.debugger.collections.visualizer.core.statistics.DebuggerCollectionPanelStatisticsCollector
import com.intellij.debugger.collections.visualizer.core.statistics.VisualizerClosedCause
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.FrameWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.rpc.models.toXValueId
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Cursor
import java.awt.EventQueue
import javax.swing.JSplitPane

/**
 * Opens the collection viewer on the value selected in the debugger's variables: the grid of its
 * elements beside a Variables view of the selected cells. The viewer closes by itself when the
 * session resumes or stops.
 */
class ShowCollectionViewerAction : XDebuggerTreeActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    // No project, no selected value, or a current session that is not an XDebugSessionImpl ends
    // the action without any message.
    val project = e.project ?: return
    val value = getSelectedValue(e.dataContext) ?: return
    val session = XDebuggerManager.getInstance(project).currentSession as? XDebugSessionImpl ?: return
    session.coroutineScope.launch {
      val api = XCollectionViewerApi.getInstance()
      // If no accessor is found for the value, or it has no metadata, the coroutine ends and no
      // viewer appears.
      val accessorId = api.findCollectionAccessor(value.toXValueId()).await() ?: return@launch
      val metadata = api.loadMetadata(accessorId) ?: return@launch
      // The Swing components are created and shown on the EDT.
      withContext(Dispatchers.EDT) { show(project, session, accessorId, metadata) }
    }
  }

  private fun show(project: Project, session: XDebugSessionImpl, accessorId: XCollectionAccessorId, metadata: XCollectionMetadata) {
    // The SupervisorJob is a child of the session's job, so the viewer's work is cancelled with
    // the session. A failing child does not cancel its siblings, and cancelling this scope on
    // close leaves the session's scope running.
    val scope = CoroutineScope(session.coroutineScope.coroutineContext + SupervisorJob(session.coroutineScope.coroutineContext.job))
    // The tracker is built before the grid because the grid needs the hook-up, which takes the
    // tracker; grid is read only when a tracker callback runs on the EDT.
    lateinit var grid: TableResultPanel
    val tracker = object : DebuggerCollectionGridLoaderTracker {
      // Cursor changes are queued to the EDT, whatever thread reports the loading.
      override fun loadingStarted() = EventQueue.invokeLater { grid.table.cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) }

      override fun loadingFinished() = EventQueue.invokeLater { grid.table.cursor = Cursor.getDefaultCursor() }
    }
    val hookUp = DebuggerCollectionHookUp(project, accessorId, metadata, scope, tracker)
    grid = TableResultPanel(project, hookUp)
    val view = DebuggerCollectionVariablesView(grid, RemoteCollectionAccessor(accessorId, metadata), scope)
    // Every change of the selected cells refreshes the variables view.
    grid.addSelectionListener { view.update() }
    grid.addActiveGridListener(DebuggerCollectionHookUpListener())

    // A resizeWeight of 0.7 gives the grid 70% of any extra width, and the variables view the
    // rest.
    val frame = FrameWrapper(project, null, false, DebuggerCollectionVisualizerBundle.message("collection.viewer.title"),
                             JSplitPane(JSplitPane.HORIZONTAL_SPLIT, grid.component, view.viewComponent).apply { resizeWeight = 0.7 })
    // The disposer below reads cause only when the frame is disposed, so a session event that sets
    // AUTO before closing is what gets logged; a close by the user keeps MANUAL.
    var cause = VisualizerClosedCause.MANUAL
    // Teardown order: stop the viewer's coroutines first, then detach the view, dispose the grid
    // and log the close.
    Disposer.register(frame) {
      scope.cancel()
      view.onRemoved()
      Disposer.dispose(grid)
      DebuggerCollectionPanelStatisticsCollector.logClosed(project, cause)
    }
    // Registering with the frame as parent disposable removes this listener once the frame is
    // disposed, so a later resume does not try to close it again.
    session.addSessionListener(object : XDebugSessionListener {
      override fun sessionResumed() = closeByItself()

      override fun sessionStopped() = closeByItself()

      private fun closeByItself() {
        cause = VisualizerClosedCause.AUTO
        // Closing is queued to the EDT, whatever thread delivers the session event.
        EventQueue.invokeLater { frame.close() }
      }
    }, frame)
    frame.show()
    hookUp.init()
    DebuggerCollectionPanelStatisticsCollector.logShown(project)
  }
}
