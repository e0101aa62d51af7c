/*
 * Wraps an EditorTextField whose document is a code fragment from the editors provider, and keeps
 * the PSI context, font size, listeners and history position. A settings provider applies the same
 * setup to every inner editor the field creates, and that setup forwards focus changes to the
 * registered listeners. Ctrl+Up and Ctrl+Down walk the recent expressions stored under one history
 * id and notify the navigation listeners. setContext and rebuildDocument install a new document
 * that carries over the current text. Saving to history resets the history position.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.ui.EditorTextField
import com.intellij.util.asDisposable
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.XDebuggerHistoryManager
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import java.awt.BorderLayout
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.KeyStroke
import kotlinx.coroutines.CoroutineScope

private const val HISTORY_ID = "logpoint"

/**
 * The multi-line expression editor inside a logpoint prompt. Its document is a code fragment
 * made by the editors provider against the PSI context at the breakpoint line.
 */
internal class XLogpointExpressionEditor(
  private val project: Project,
  private val editorsProvider: XDebuggerEditorsProvider,
  sourcePosition: XSourcePosition,
  initialExpression: XExpression,
  coroutineScope: CoroutineScope,
  private var fontSize: Float,
  private val owner: XLogpointEditor,
) {
  /**
   * Looked up once from the breakpoint's file and offset. It may be null, and setContext replaces
   * it.
   */
  private var context: PsiElement? = XDebuggerUtil.getInstance().findContextElement(sourcePosition.file, sourcePosition.offset, project, false)
  /**
   * The initial expression's mode is reused for every document and expression built later.
   */
  private val mode = initialExpression.mode
  private val historyNavigationListeners = mutableListOf<() -> Unit>()
  private val focusStateListeners = mutableListOf<(Boolean) -> Unit>()
  /**
   * -1 means no history entry is shown. The first Ctrl+Up moves to index 0.
   */
  private var historyIndex = -1

  val textField: EditorTextField = EditorTextField(createDocument(initialExpression.expression), project, false)
  val editorComponent: JComponent = XLogpointEditorPanel().apply {
    layout = BorderLayout()
    add(textField, BorderLayout.CENTER)
  }

  val fileEditor: FileEditor? get() = textField.editor?.let { TextEditorProvider.getInstance().getTextEditor(it) }

  /**
   * Null while the field has no editor; otherwise built from the current text in the saved mode.
   */
  val expression: XExpression? get() = textField.editor?.let { XExpressionImpl.fromText(textField.text, mode) }

  /**
   * Falls back to the field itself before its editor exists.
   */
  val preferredFocusedComponent: JComponent? get() = textField.editor?.contentComponent ?: textField

  init {
    // Applied to every inner editor the field creates, including those made after the document is rebuilt.
    textField.addSettingsProvider { editor -> customizeEditor(editor) }
    // The shortcuts are bound to editorComponent and removed when coroutineScope ends.
    val disposable = coroutineScope.asDisposable()
    DumbAwareAction.create { navigateHistory(1) }
      .registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK)), editorComponent, disposable)
    DumbAwareAction.create { navigateHistory(-1) }
      .registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK)), editorComponent, disposable)
  }

  private fun customizeEditor(editor: EditorEx) {
    // Tags the editor with owner, so code that holds only the editor can reach the logpoint
    // editor.
    editor.putUserData(LOGPOINT_EXPRESSION_EDITOR_KEY, owner)
    editor.gutterComponentEx.isVisible = false
    // Reads fontSize at creation time, so an editor created later picks up the last size stored by
    // setEditorFontSize.
    editor.colorsScheme.setEditorFontSize(fontSize)
    editor.contentComponent.addFocusListener(object : FocusListener {
      override fun focusGained(e: FocusEvent) = focusStateListeners.forEach { it(true) }
      override fun focusLost(e: FocusEvent) = focusStateListeners.forEach { it(false) }
    })
  }

  /**
   * Uses whatever context is current, so a document built after setContext resolves against the
   * new element.
   */
  private fun createDocument(text: String): Document =
    editorsProvider.createDocument(project, XExpressionImpl.fromText(text, mode), context, EvaluationMode.CODE_FRAGMENT)

  fun setExpression(expression: XExpression?) {
    // Null clears the field.
    textField.text = expression?.expression ?: ""
  }

  fun setContext(context: PsiElement) {
    this.context = context
    rebuildDocument()
  }

  /**
   * A new document for the same text and context, so the fragment is resolved again.
   */
  fun rebuildDocument() {
    // The history index is left as it is.
    textField.document = createDocument(textField.text)
  }

  fun setEditorFontSize(size: Float, forceEditorRefresh: Boolean = false) {
    // Does nothing when the size is unchanged, unless a refresh is forced. The size is stored
    // before the editor check, so an editor made later still gets it.
    if (size == fontSize && !forceEditorRefresh) return
    fontSize = size
    val editor = textField.editor ?: return
    editor.colorsScheme.setEditorFontSize(size)
    editor.contentComponent.revalidate()
    editor.contentComponent.repaint()
  }

  fun saveTextInHistory() {
    val expression = expression ?: return
    // Blank text is not saved.
    if (expression.expression.isBlank()) return
    XDebuggerHistoryManager.getInstance(project).addRecentExpression(HISTORY_ID, expression)
    historyIndex = -1
  }

  /**
   * Ctrl+Up goes to older entries, Ctrl+Down back to newer ones.
   */
  private fun navigateHistory(step: Int) {
    val history = XDebuggerHistoryManager.getInstance(project).getRecentExpressions(HISTORY_ID)
    val index = historyIndex + step
    // Out-of-range steps are ignored. With three entries the index goes -1, Up to 0, Up to 1, Down
    // to 0; a further Down would give -1 and is dropped.
    if (index !in history.indices) return
    historyIndex = index
    setExpression(history[index])
    historyNavigationListeners.forEach { it() }
  }

  fun addHistoryNavigationListener(listener: () -> Unit) {
    historyNavigationListeners += listener
  }

  fun addFocusLostListener(listener: () -> Unit) {
    // Wraps the listener so it runs only on focus loss. It shares the list with focus-state
    // listeners, so all of them run in registration order.
    focusStateListeners += { focused -> if (!focused) listener() }
  }

  fun addFocusStateListener(listener: (Boolean) -> Unit) {
    focusStateListeners += listener
  }
}
