/*
 * Keeps the inline logpoint editors for one line breakpoint, at most one per host text editor
 * showing the breakpoint's file. Editors live in a map keyed by host editor. editorOpened,
 * editorClosed and refreshFromBreakpoint change the map or its editors from coroutines launched on
 * the EDT in the prompt's scope. createEditorIfNeeded gives each new editor a child of that scope.
 * When the scope is cancelled, the prompt unregisters from the factory and closes every editor.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.debugger.logpoints.shared.XLogpointEditorsProviderFactory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diff.impl.DiffUtil
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.shared.XDebuggerUtilImplShared
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class XLogpointPrompt(
  val breakpoint: XLineBreakpointProxy,
  val scope: CoroutineScope,
  private val factory: XLogpointPromptFactory,
) {
  private val project: Project get() = breakpoint.project
  /**
   * Holds only editors whose show() succeeded; a host missing here has no logpoint editor.
   */
  private val editors = mutableMapOf<EditorEx, XLogpointEditor>()

  /**
   * On cancellation the prompt is removed from the factory first, then its editors are closed and
   * the map is emptied.
   */
  init {
    scope.awaitCancellationAndInvoke {
      factory.unregisterPrompt(this)
      disposeAllEditors()
    }
  }

  fun editorOpened(editor: EditorEx) {
    scope.launch(Dispatchers.EDT) {
      if (!editors.containsKey(editor)) {
        createEditorIfNeeded(editor)
      }
    }
  }

  fun editorClosed(editor: EditorEx) {
    scope.launch(Dispatchers.EDT) {
      editors.remove(editor)?.close()
    }
  }

  /**
   * Reads the log expression once, then for each editor re-syncs its position before applying the
   * expression.
   */
  fun refreshFromBreakpoint() {
    scope.launch(Dispatchers.EDT) {
      val newExpression = breakpoint.getLogExpressionObject()
      editors.values.forEach { editor ->
        editor.syncPosition()
        editor.setExpression(newExpression)
      }
    }
  }

  /**
   * Only the first editor actually created gets focus. Hosts already in the map are skipped, and a
   * null result does not use up the focus. Example: if the first open host is a diff editor, the
   * second one is focused.
   */
  fun createEditorsForOpenEditors(focusAfterCreate: Boolean) {
    val file = breakpoint.file ?: return
    var isFirst = focusAfterCreate
    for (editor in factory.getOpenEditorsForFile(file)) {
      if (editors.containsKey(editor)) continue
      val logpointEditor = createEditorIfNeeded(editor)
      if (logpointEditor != null && isFirst) {
        logpointEditor.focus()
        isFirst = false
      }
    }
  }

  /**
   * Opens the file at the breakpoint's current position and reuses or creates the editor for that
   * host. Returns false if there is no position, the opened editor is not an EditorEx, or no
   * logpoint editor could be made.
   */
  @RequiresEdt
  fun focus(): Boolean {
    val sourcePosition = currentSourcePosition() ?: return false
    val descriptor = XDebuggerUtilImplShared.createOpenFileDescriptor(project, sourcePosition)
    val hostEditor = XDebuggerUtil.getInstance().openTextEditor(descriptor) as? EditorEx ?: return false
    val logpointEditor = createEditorIfNeeded(hostEditor) ?: return false
    logpointEditor.focus()
    return true
  }

  /**
   * Disposed and diff hosts never get an editor. An existing editor for the host is returned
   * unchanged.
   */
  private fun createEditorIfNeeded(hostEditor: EditorEx): XLogpointEditor? {
    if (hostEditor.isDisposed) return null
    if (DiffUtil.isDiffEditor(hostEditor)) return null
    editors[hostEditor]?.let { return it }
    val sourcePosition = currentSourcePosition() ?: return null

    // A provider from XLogpointEditorsProviderFactory takes precedence over the breakpoint's own
    // provider.
    val editorsProvider = XLogpointEditorsProviderFactory.getEditorsProvider(breakpoint)
                          ?: breakpoint.getEditorsProvider()
    if (editorsProvider == null) {
      thisLogger().warn("No editors provider for breakpoint ${breakpoint.id}. Logpoint prompt will not appear.")
      return null
    }

    // As a child of the prompt scope, this scope is cancelled whenever the prompt scope is.
    val editorScope = scope.childScope("XLogpointEditor@${breakpoint.id}")
    val logpointEditor = XLogpointEditor(
      project = project,
      mainEditor = hostEditor,
      editorsProvider = editorsProvider,
      breakpoint = breakpoint,
      initialSourcePosition = sourcePosition,
      coroutineScope = editorScope,
      onRemoveRequested = this::removeBreakpoint,
    )
    // A null from show() means the editor is closed and never stored.
    logpointEditor.show() ?: run {
      logpointEditor.close()
      return null
    }
    editors[hostEditor] = logpointEditor

    // Resync the editor position whenever the breakpoint UI is updated
    editorScope.launch(Dispatchers.Default) {
      breakpoint.doUpdateUI {
        editorScope.launch(Dispatchers.EDT) {
          editors[hostEditor]?.syncPosition()
        }
      }
    }

    return logpointEditor
  }

  private fun disposeAllEditors() {
    editors.values.forEach(XLogpointEditor::close)
    editors.clear()
  }

  /**
   * Prefers the highlighter's start offset while it is valid, then the file and line. Each step
   * falls back to getSourcePosition(). Without a file, getSourcePosition() is used directly.
   */
  private fun currentSourcePosition(): XSourcePosition? {
    val file = breakpoint.file ?: return breakpoint.getSourcePosition()
    val highlighter = breakpoint.highlighter
    if (highlighter != null && highlighter.isValid) {
      return XDebuggerUtil.getInstance().createPositionByOffset(file, highlighter.startOffset)
             ?: breakpoint.getSourcePosition()
    }
    return XDebuggerUtil.getInstance().createPosition(file, breakpoint.getLine())
           ?: breakpoint.getSourcePosition()
  }

  private fun removeBreakpoint() {
    XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project).removeBreakpoint(breakpoint)
  }

  /**
   * Compares each editor's own breakpoint line, not the breakpoint's stored line.
   */
  fun hasEditorAtLine(line: Int): Boolean = editors.values.any { it.breakpointLine() == line }

  fun getEditor(hostEditor: EditorEx): XLogpointEditor? = editors[hostEditor]
}
