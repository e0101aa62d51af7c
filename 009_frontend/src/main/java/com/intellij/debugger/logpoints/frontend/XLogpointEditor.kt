/*
 * Shows and maintains an inline expression prompt that sits above a line breakpoint in the main
 * editor and edits that breakpoint's log expression. The constructor builds the prompt editor,
 * label, highlighter and panel, then wires shortcuts, listeners and debounced flows, all tied to
 * coroutineScope. show() must be called to add the inlay. Host document changes then queue a
 * resync that keeps the inlay anchored to the breakpoint line and refreshes the PSI context used
 * for highlighting. Typed text is saved into the breakpoint after a pause in typing. Cancelling
 * the scope through close() logs the removal and disposes the inlay.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.ComponentInlayRenderer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.ui.EditorTextField
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.ShadowJava2DBorder
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.asDisposable
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.util.text.CharArrayUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl

import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Pixel sizes before HiDPI scaling, used as the panel's width, insets and corner arc.
 */
private const val WIDTH = 500
private const val VERTICAL_GAP = 8
internal const val LEFT_GAP = 12
private const val RIGHT_GAP = 8
private const val ARC = 12
internal const val OVERLAY_LABEL_HORIZONTAL_PADDING = 6
internal const val OVERLAY_LABEL_VERTICAL_PADDING = 1
internal const val EXPRESSION_HIGHLIGHTING_DEBOUNCE_MS = 200L
/**
 * Delay used to coalesce context-rebuild requests from the highlighter into one rebuild.
 */
private const val EXPRESSION_CONTEXT_REBUILD_DEBOUNCE_MS = 200L

/**
 * The caret handlers read this key from an editor to find the XLogpointEditor that owns it.
 */
@ApiStatus.Internal
val LOGPOINT_EXPRESSION_EDITOR_KEY: Key<XLogpointEditor> = Key.create<XLogpointEditor>("LOGPOINT_EXPRESSION_EDITOR")

@ApiStatus.Internal
@VisibleForTesting
fun shouldRecreateInlayForBreakpointLine(document: Document, breakpointLine: Int, inlayOffset: Int?): Boolean {
  return inlayOffset ==
         null || inlayOffset !in 0..document.textLength || document.getLineNumber(inlayOffset) != breakpointLine
}

@ApiStatus.Internal
@VisibleForTesting
fun clampedCaretTarget(document: Document, line: Int, column: Int): ClampedCaretTarget {
  val lastLine = (document.lineCount - 1).coerceAtLeast(0)
  val clampedLine = line.coerceIn(0, lastLine)
  val lineLength = document.getLineEndOffset(clampedLine) - document.getLineStartOffset(clampedLine)
  val clampedColumn = column.coerceIn(0, lineLength)
  return ClampedCaretTarget(clampedLine, clampedColumn)
}

@ApiStatus.Internal
data class ClampedCaretTarget(val line: Int, val column: Int)

@ApiStatus.Internal
fun firstNonWhitespaceColumn(document: Document, line: Int): Int {
  if (line < 0 || line >= document.lineCount) {
    return 0
  }

  val start = document.getLineStartOffset(line)
  val end = document.getLineEndOffset(line)
  val chars = document.charsSequence
  for (offset in start until end) {
    if (!chars[offset].isWhitespace()) {
      return offset - start
    }
  }
  return end - start
}

/**
 * Owns one breakpoint's prompt. All listeners, shortcuts and flows live until coroutineScope is
 * cancelled.
 */
@ApiStatus.Internal
class XLogpointEditor(
  private val project: Project,
  internal val mainEditor: EditorEx,
  editorsProvider: XDebuggerEditorsProvider,
  private val breakpoint: XLineBreakpointProxy,
  initialSourcePosition: XSourcePosition,
  private val coroutineScope: CoroutineScope,
  private val onRemoveRequested: () -> Unit,
) {
  /**
   * Start time used to compute the lifetime that is logged on removal.
   */
  private val createdAtNanos: Long = System.nanoTime()

  /**
   * The inlay layout manager receives this flow, so updates made here reach the layout too.
   */
  private val sourcePosition: MutableStateFlow<XSourcePosition> = MutableStateFlow(initialSourcePosition)
  /**
   * With a buffer of one, tryEmit never suspends the caller. When a signal is already pending,
   * further ones are dropped, which is harmless because one pending signal triggers the work.
   */
  private val saveFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private val positionSyncFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private val contextRebuildFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private val panel: JPanel
  private val expressionEditor: XLogpointExpressionEditor
  private val logpointEditorLogLabel: LogpointLabel
  private var inlay: Inlay<ComponentInlayRenderer<JPanel>>? = null
  private val highlighter: XLogpointHighlighter
  private var expressionContextPointer: SmartPsiElementPointer<PsiElement>? = null
  /**
   * Incremented on every host document change. The highlighter callback records the newest
   * generation it has reported in processedHostChangeGeneration, so a later report for an older or
   * equal generation is ignored.
   */
  private var pendingHostChangeGeneration: Long = 0L
  private var processedHostChangeGeneration: Long = 0L
  private var boundsBeforeChange: Rectangle? = null

  /**
   * These flags decide whether Escape removes the logpoint or only leaves the prompt.
   */
  private var expressionChangedSinceOpen = false
  private var focusLostSinceOpen = false
  private var skipSaveOnFocusLoss = false
  private var removalSource: XLogpointRemovalSource? = null

  val expressionComponent: JComponent get() = expressionEditor.editorComponent

  init {
    // A breakpoint without a log expression starts with an empty one.
    val initialExpression = breakpoint.logExpressionObjectInt ?: XExpressionImpl.EMPTY_EXPRESSION
    expressionEditor = XLogpointExpressionEditor(
      project,
      editorsProvider,
      sourcePosition.value,
      initialExpression,
      coroutineScope,
      mainEditor.colorsScheme.editorFontSize2D,
      this
    )
    logpointEditorLogLabel = LogpointLabel(mainEditor, XLogpointFrontendBundle.message("xdebugger.logpoints.editor.label"))
    logpointEditorLogLabel.setLabelFor(expressionEditor.editorComponent)

    val textField = expressionEditor.textField
    highlighter = XLogpointHighlighter(
      project,
      mainEditor,
      textField,
      coroutineScope,
      { breakpointLine() },
      { hostChangeGeneration, hasErrors ->
        if (hostChangeGeneration > processedHostChangeGeneration) {
          processedHostChangeGeneration = hostChangeGeneration
          if (hasErrors) {
            contextRebuildFlow.tryEmit(Unit)
          }
        }
      }
    )
    expressionEditor.addHistoryNavigationListener(this::requestHighlighting)
    expressionEditor.addFocusLostListener(this::handleFocusLost)
    // The panel is built after the editor and label, which it embeds, and before
    // setupFontSizeSync, which repaints it.
    panel = createPanel()
    expressionEditor.addFocusStateListener { focused -> setLabelActive(focused) }

    val anchorOffset = currentAnchorOffset()
    // Falls back to the initial source offset when the breakpoint line is outside the document.
    expressionContextPointer = createExpressionContextPointer(anchorOffset ?: sourcePosition.value.offset)

    setupKeyStrokes()
    setUpDocumentChangeListener(textField)
    // Debounced save of the typed expression into the breakpoint.
    setupSaveTypedExpressionEvery(500L)
    // Keep the inlay on the breakpoint line after host document changes.
    setupSyncInlayPosition()
    // Rebuild the expression context after debounced requests from the highlighter.
    setupRebuildExpressionContextEvery(EXPRESSION_CONTEXT_REBUILD_DEBOUNCE_MS)
    setupFontSizeSync()
    setupInlayDisposition()
  }

  private fun setUpDocumentChangeListener(textField: EditorTextField) {
    textField.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Any edit means Escape will no longer delete the logpoint. It also schedules a debounced
        // save and a highlighting pass.
        expressionChangedSinceOpen = true
        saveFlow.tryEmit(Unit)
        requestHighlighting()
      }
    })
  }

  internal fun requestHighlighting() {
    highlighter.onExpressionChanged(pendingHostChangeGeneration)
  }

  private fun setupSaveTypedExpressionEvery(millis: Long) {
    // Saves once typing pauses for the given time. For example, five keystrokes 100 ms apart with
    // a 500 ms window cause a single save.
    coroutineScope.launch {
      @OptIn(FlowPreview::class)
      saveFlow
        .debounce(millis.toDuration(DurationUnit.MILLISECONDS))
        .collect {
          saveExpression()
        }
    }
  }

  private fun setupSyncInlayPosition() {
    // Runs on the EDT because syncing disposes and adds inlays.
    coroutineScope.launch(Dispatchers.EDT) {
      positionSyncFlow.collect {
        syncInlayWithBreakpointLine()
      }
    }
  }

  private fun setupRebuildExpressionContextEvery(millis: Long) {
    coroutineScope.launch(Dispatchers.EDT) {
      @OptIn(FlowPreview::class)
      contextRebuildFlow
        .debounce(millis.toDuration(DurationUnit.MILLISECONDS))
        .collect {
          val offset = currentAnchorOffset() ?: return@collect
          // Forcing the rebuild refreshes the prompt even when the PSI context element is
          // equivalent to the current one.
          syncExpressionContext(offset, forceRebuildWhenEquivalent = true)
        }
    }
  }

  private fun createPanel(): JPanel {
    val contentPanel = BorderLayoutPanel()
      .addToCenter(expressionEditor.editorComponent)
      .withBorder(JBUI.Borders.empty(VERTICAL_GAP, LEFT_GAP, VERTICAL_GAP, RIGHT_GAP))
      .andTransparent()

    val editorPanel = BorderLayoutPanel()
      .addToCenter(contentPanel)
      .withPreferredWidth(JBUIScale.scale(WIDTH))
      .withBorder(ShadowJava2DBorder(JBUI.scale(ARC), LogpointEditorColors.FIELD_BACKGROUND, LogpointEditorColors.FIELD_BORDER))
      .andTransparent()

    // Nesting: the expression editor sits in an inset panel, that panel sits in a bordered
    // fixed-width panel, and the layered pane overlays the label on top.
    return BorderLayoutPanel()
      .addToCenter(LogpointEditorLayeredPane(editorPanel, logpointEditorLogLabel))
      .andTransparent()
  }

  private fun setupKeyStrokes() {
    // Shortcuts are unregistered when the scope is cancelled.
    val disposable = coroutineScope.asDisposable()

    // Shift+Enter: finish editing and move focus back to the main editor
    DumbAwareAction.create { exitLogpointEditor() }
      .registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)), expressionComponent, disposable)

    // Escape: if nothing changed since opening, remove the logpoint;
    // otherwise just move focus back to the main editor
    DumbAwareAction.create { handleEscapeKey() }
      .registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)), expressionComponent, disposable)

    // Undo and Redo reuse whatever shortcuts the keymap currently assigns to the IDE actions and
    // route them through dispatchUndoRedo.
    val actionManager = ActionManager.getInstance()
    DumbAwareAction.create { dispatchUndoRedo(isUndo = true) }
      .registerCustomShortcutSet(actionManager.getAction("\$Undo").shortcutSet, expressionComponent, disposable)
    DumbAwareAction.create { dispatchUndoRedo(isUndo = false) }
      .registerCustomShortcutSet(actionManager.getAction("\$Redo").shortcutSet, expressionComponent, disposable)
  }

  /**
   * Uses the prompt's own undo stack when it has something to undo or redo. Otherwise it falls
   * back to the main file editor. Undo there after the expression was edited asks for confirmation
   * first. A main-editor undo is recorded as the removal source for logging. Redo never asks.
   */
  private fun dispatchUndoRedo(isUndo: Boolean) {
    val undoManager = UndoManager.getInstance(project)
    val inlayFileEditor = expressionEditor.fileEditor

    if (inlayFileEditor != null && hasLocalUndoRedo(undoManager, inlayFileEditor, isUndo)) {
      if (isUndo) {
        undoManager.undo(inlayFileEditor)
      }
      else {
        undoManager.redo(inlayFileEditor)
      }
      return
    }

    val mainFileEditor = TextEditorProvider.getInstance().getTextEditor(mainEditor)

    if (isUndo && expressionChangedSinceOpen) {
      if (!confirmCrossingToHostUndo(undoManager, mainFileEditor)) {
        return
      }
    }

    if (hasLocalUndoRedo(undoManager, mainFileEditor, isUndo)) {
      if (isUndo) {
        removalSource = XLogpointRemovalSource.UNDO
        undoManager.undo(mainFileEditor)
      }
      else {
        undoManager.redo(mainFileEditor)
      }
    }
  }

  private fun confirmCrossingToHostUndo(undoManager: UndoManager, hostEditor: FileEditor): Boolean {
    // With nothing to undo in the host there is nothing to confirm, so no dialog is shown and
    // dispatch stops.
    if (!undoManager.isUndoAvailable(hostEditor)) return false

    val undoActionName = undoManager.getUndoActionNameAndDescription(hostEditor).second
    val message = XLogpointFrontendBundle.message("xdebugger.logpoints.undo.redo.confirmation", undoActionName)
    return MessageDialogBuilder
      .okCancel(IdeBundle.message("undo.dialog.title"), message)
      .icon(Messages.getQuestionIcon())
      .ask(project)
  }

  private fun hasLocalUndoRedo(undoManager: UndoManager, editor: FileEditor, isUndo: Boolean): Boolean =
    if (isUndo) undoManager.isUndoAvailable(editor) else undoManager.isRedoAvailable(editor)

  private fun exitLogpointEditor() {
    requestFocusToMainEditor()
  }

  internal fun handleEscapeKey() {
    if (shouldRemoveLogpointOnEscape()) removeLogpointOnEsc() else exitLogpointEditor()
  }

  /**
   * Removal happens only for a prompt that was never edited and never lost focus.
   */
  private fun shouldRemoveLogpointOnEscape(): Boolean =
    !focusLostSinceOpen && !expressionChangedSinceOpen

  private fun removeLogpointOnEsc() {
    // Set before focus leaves the prompt, so the following focus-lost handling neither saves nor
    // records history for the discarded logpoint.
    skipSaveOnFocusLoss = true
    requestFocusToMainEditor()
    // Set before the callback, so the cancellation handler logs ESCAPE_ON_FRESH instead of OTHER.
    removalSource = XLogpointRemovalSource.ESCAPE_ON_FRESH
    onRemoveRequested()
  }

  private fun getTotalLifetime(): Duration =
    (System.nanoTime() - createdAtNanos).coerceAtLeast(0L).toDuration(DurationUnit.NANOSECONDS)

  private fun requestFocusToMainEditor() {
    IdeFocusManager.getInstance(project).requestFocus(mainEditor.contentComponent, true)
  }

  internal fun handleFocusLost() {
    // After any focus loss, Escape no longer removes the logpoint.
    focusLostSinceOpen = true
    saveCurrentExpressionInHistory()
  }

  private fun saveCurrentExpressionInHistory() {
    if (skipSaveOnFocusLoss) return
    saveFlow.tryEmit(Unit)
    expressionEditor.saveTextInHistory()
  }

  private fun queuePositionSync() {
    positionSyncFlow.tryEmit(Unit)
  }

  private fun setupInlayDisposition() {
    // Runs once the scope is cancelled. It logs the removal source and lifetime, then disposes the
    // inlay on the EDT.
    coroutineScope.awaitCancellationAndInvoke {
      val source = removalSource ?: XLogpointRemovalSource.OTHER
      val totalLifetimeToLog = getTotalLifetime()
      XLogpointUsageCollector.logRemoved(project, source, totalLifetimeToLog)

      inlay?.let {
        withContext(Dispatchers.EDT) {
          Disposer.dispose(it)
        }
      }

      inlay = null
    }
  }

  private fun setupFontSizeSync() {
    fun syncFontSize(forceEditorRefresh: Boolean = false) {
      // Listener callbacks may arrive after the main editor is gone, so they do nothing then.
      if (mainEditor.isDisposed) return
      expressionEditor.setEditorFontSize(mainEditor.colorsScheme.editorFontSize2D, forceEditorRefresh)
      panel.revalidate()
      panel.repaint()
    }

    val disposable = coroutineScope.asDisposable()
    mainEditor.addPropertyChangeListener(
      PropertyChangeListener { evt ->
        if (evt?.propertyName == "fontSize" || evt?.propertyName == "fontSize2D") {
          syncFontSize()
        }
      },
      disposable
    )

    // A colour scheme change can change the font, so the prompt editor is refreshed forcibly.
    project.messageBus.connect(disposable).subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      syncFontSize(forceEditorRefresh = true)
    })
  }

  private fun setLabelActive(isActive: Boolean) {
    logpointEditorLogLabel.setActive(isActive)
    panel.repaint()
  }

  internal fun saveExpression() {
    // Blank text is stored as EMPTY_EXPRESSION. Line statistics come from the raw text, and saving
    // also switches log-expression evaluation on if it was off.
    val expression = expressionEditor.expression ?: return
    val expressionToSave = if (expression.expression.isBlank()) {
      XExpressionImpl.EMPTY_EXPRESSION
    } else expression

    val (allLines, zeroIndentLines) = collectLineStats(expression.expression)
    XLogpointUsageCollector.logExpressionSaved(project, allLines, zeroIndentLines)

    breakpoint.logExpressionObject = expressionToSave
    if (!breakpoint.isLogExpressionEnabled) {
      breakpoint.isLogExpressionEnabled = true
    }
  }

  /**
   * Returns the total line count and the count of lines without leading whitespace. For example,
   * "a\n  b\nc" gives (3, 2), and blank text gives (0, 0).
   */
  private fun collectLineStats(expression: String): Pair<Int, Int> {
    if (expression.isBlank()) return 0 to 0

    var lines = 0
    var nonZeroIndentLines = 0
    for (line in expression.lines()) {
      lines++
      if (StringUtil.startsWithWhitespace(line)) {
        nonZeroIndentLines++
      }
    }
    return lines to (lines - nonZeroIndentLines)
  }

  fun setExpression(expression: XExpression?) {
    // Only the text is compared, so an expression differing only in its other fields leaves the
    // prompt unchanged.
    val oldText = expressionEditor.expression?.expression ?: ""
    val newText = expression?.expression ?: ""
    if (oldText == newText) return

    expressionEditor.setExpression(expression)
    requestHighlighting()
  }

  fun syncPosition() {
    syncInlayWithBreakpointLine()
  }

  /**
   * Returns null when the breakpoint line is outside the document. Otherwise it moves
   * sourcePosition to the anchor offset, adds the inlay there, then syncs font, gutter, listeners,
   * context and highlighting.
   */
  fun show(): Inlay<ComponentInlayRenderer<JPanel>>? {
    val offset = currentAnchorOffset() ?: return null
    XSourcePositionImpl.createByOffset(sourcePosition.value.file, offset)?.let { sourcePosition.value = it }

    val inlayProperties = createInlayProperties()

    // ensure that expression editor, when put inside inlay, will NOT resize the entire editor instance,
    // and keep the whole thing just fixed in size
    val editorPanel = object : JPanel() {
      // Parent width minus the gutter offset on both sides, never below the scaled INLAY_WIDTH.
      // For example, a parent of 1000 px with an offset of 20 px gives 960 px. Without a parent,
      // the scaled INLAY_WIDTH is used.
      val fixedWidth: Int get() = parent?.width?.let { it - JBUIScale.scale(XLogpointUiConstants.HOST_GUTTER_OFFSET) * 2 }
        ?.coerceAtLeast(JBUIScale.scale(XLogpointUiConstants.INLAY_WIDTH))
      ?: JBUIScale.scale(XLogpointUiConstants.INLAY_WIDTH)

      override fun getPreferredSize(): Dimension {
        return Dimension(fixedWidth, super.getPreferredSize().height)
      }
    }.apply {
      layout = XLogpointInlayLayoutManager(mainEditor, panel, sourcePosition)
      border = JBUI.Borders.empty(4, 0, 4, 0)
      isOpaque = false
      add(panel)
    }

    // Mark the inlay so that it takes focus when shown
    RemoteTransferUIManager.markFocusOnShowForInlay(editorPanel)

    inlay = addComponentInlay(mainEditor, offset, inlayProperties, editorPanel, ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH)
    expressionEditor.setEditorFontSize(mainEditor.colorsScheme.editorFontSize2D)

    clearHoverIcon()
    setupPositionListeners()

    // The context is set only after the inlay exists, matching the offset it was placed at.
    syncExpressionContext(offset)

    requestHighlighting()

    return inlay
  }

  private fun setupPositionListeners() {
    mainEditor.document.addDocumentListener(object : DocumentListener {
      // Records a full-width strip at the inlay's current place so it can be repainted after the
      // text shifts. Bulk updates skip this.
      override fun beforeDocumentChange(event: DocumentEvent) {
        if (event.document.isInBulkUpdate) {
          boundsBeforeChange = null
          return
        }
        boundsBeforeChange = inlay?.bounds?.let {
          Rectangle(0, it.y, mainEditor.contentComponent.width, it.height)
        }
      }

      override fun documentChanged(event: DocumentEvent) {
        if (event.document.isInBulkUpdate) {
          boundsBeforeChange = null
          return
        }

        boundsBeforeChange?.let {
          mainEditor.contentComponent.repaint(it)
          boundsBeforeChange = null
        }
        // Each single host change queues an inlay resync and starts a new highlighting generation.
        if (!mainEditor.isDisposed && event.document === mainEditor.document) {
          queuePositionSync()
          pendingHostChangeGeneration++
          requestHighlighting()
        }
      }

      override fun bulkUpdateStarting(document: Document) {
        if (document === mainEditor.document) {
          boundsBeforeChange = null
        }
      }

      override fun bulkUpdateFinished(document: Document) {
        // A bulk update produces one full repaint, one resync and one new generation instead of
        // one per change.
        if (!mainEditor.isDisposed && document === mainEditor.document) {
          boundsBeforeChange = null
          mainEditor.contentComponent.repaint()
          queuePositionSync()
          pendingHostChangeGeneration++
          requestHighlighting()
        }
      }
    }, coroutineScope.asDisposable())
  }

  private fun updateSourcePosition(newSourcePosition: XSourcePosition) {
    val currentSourcePosition = sourcePosition.value

    // Same file and offset means the inlay does not need updating.
    if (haveSameLocation(currentSourcePosition, newSourcePosition)) return

    sourcePosition.value = newSourcePosition
    inlay?.update()
  }

  private fun haveSameLocation(currentSourcePosition: XSourcePosition, newSourcePosition: XSourcePosition) =
    currentSourcePosition.file == newSourcePosition.file &&
    currentSourcePosition.offset == newSourcePosition.offset

  /**
   * The pointer is replaced even for an equivalent element. A different element becomes the new
   * context; an equivalent one is rebuilt only when forced. Otherwise the method returns without
   * re-highlighting.
   */
  internal fun syncExpressionContext(targetOffset: Int, forceRebuildWhenEquivalent: Boolean = false) {
    val newContext = findExpressionContext(targetOffset) ?: return
    val isSameContext = hasSameExpressionContext(newContext)

    expressionContextPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(newContext)

    when {
      !isSameContext -> expressionEditor.setContext(newContext)
      forceRebuildWhenEquivalent -> expressionEditor.rebuildDocument()
      else -> return
    }
    requestHighlighting()
  }

  private fun findExpressionContext(targetOffset: Int): PsiElement? {
    // Commits first, so the PSI reflects the current text before the context element is looked up.
    PsiDocumentManager.getInstance(project).commitDocument(mainEditor.document)
    return XDebuggerUtil.getInstance().findContextElement(sourcePosition.value.file, targetOffset, project, false)
  }

  private fun hasSameExpressionContext(newContext: PsiElement): Boolean {
    val currentContext = expressionContextPointer?.element ?: return false
    return PsiManager.getInstance(project).areElementsEquivalent(currentContext, newContext)
  }

  private fun createExpressionContextPointer(targetOffset: Int): SmartPsiElementPointer<PsiElement>? {
    val context = findExpressionContext(targetOffset) ?: return null
    return SmartPointerManager.getInstance(project).createSmartPsiElementPointer(context)
  }

  /**
   * Recreates the inlay at the anchor when the current one is invalid or on another line, reusing
   * the same component, then updates the source position and expression context.
   */
  internal fun syncInlayWithBreakpointLine() {
    val targetOffset = currentAnchorOffset() ?: return
    val breakpointLine = mainEditor.document.getLineNumber(targetOffset)

    val currentInlay = inlay ?: return
    val currentInlayOffset = if (currentInlay.isValid) {
      currentInlay.offset
    } else null

    if (shouldRecreateInlayForBreakpointLine(mainEditor.document, breakpointLine, currentInlayOffset)) {
      val component = currentInlay.renderer.component

      if (currentInlay.isValid) {
        Disposer.dispose(currentInlay)
      }
      inlay = addComponentInlay(
        mainEditor,
        targetOffset,
        createInlayProperties(),
        component,
        ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH
      )
    }

    val newSourcePosition = XSourcePositionImpl.createByOffset(sourcePosition.value.file, targetOffset) ?: return
    updateSourcePosition(newSourcePosition)
    syncExpressionContext(targetOffset)
  }

  /**
   * Prefers the line of the breakpoint's highlighter when it is valid and in this document, and
   * otherwise uses breakpoint.line.
   */
  internal fun currentAnchorOffset(): Int? {
    val document = mainEditor.document
    val highlighter = breakpoint.highlighter
    if (highlighter != null && highlighter.isValid && highlighter.document === document) {
      val line = document.getLineNumber(highlighter.startOffset)
      return calculateAnchorOffset(line)
    }
    return calculateAnchorOffset(breakpoint.line)
  }

  /**
   * Returns the first offset on the line past spaces and tabs, clamped to the line. For example, a
   * line starting at offset 100 with "    val x" gives 104. An out-of-range line gives null.
   */
  private fun calculateAnchorOffset(line: Int): Int? {
    val document = mainEditor.document
    if (line < 0 || line >= document.lineCount) return null
    val lineStartOffset = document.getLineStartOffset(line)
    val lineEndOffset = document.getLineEndOffset(line)
    return CharArrayUtil.shiftForward(
      document.immutableCharSequence,
      lineStartOffset,
      " \t"
    ).coerceIn(lineStartOffset, lineEndOffset)
  }

  /**
   * The inlay is drawn above its line and hidden while the line is folded.
   */
  private fun createInlayProperties(): InlayProperties = InlayProperties().showAbove(true).showWhenFolded(false)

  private fun clearHoverIcon() {
    // Without an EditorGutterComponentEx there are no properties to clear.
    val gutter = mainEditor.gutter as? EditorGutterComponentEx ?: return
    gutter.putClientProperty("line.number.hover.icon", null)
    gutter.putClientProperty("active.line.number", null)
    gutter.putClientProperty("line.number.hover.between.lines", null)
    gutter.putClientProperty("line.number.hover.tooltip", null)
    gutter.repaint()
  }

  fun focus() {
    IdeFocusManager.getInstance(project).requestFocus(
      expressionEditor.preferredFocusedComponent ?: expressionComponent,
      true,
    )
  }

  /**
   * Uses the anchor's current line, or breakpoint.line when there is no anchor.
   */
  fun breakpointLine(): Int = currentAnchorOffset()
    ?.let(mainEditor.document::getLineNumber)
    ?: breakpoint.line

  internal fun breakpointLineIndent(): Int =
    firstNonWhitespaceColumn(mainEditor.document, breakpointLine())

  @TestOnly
  fun innerExpressionEditor(): EditorEx? = expressionEditor.textField.editor as? EditorEx

  /**
   * The target is clamped, so line Int.MAX_VALUE lands on the last prompt line. Focus is requested
   * even when the inner editor is missing.
   */
  internal fun putCaretAtExpression(line: Int, column: Int) {
    val innerEditor = expressionEditor.textField.editor
    if (innerEditor != null && !innerEditor.isDisposed) {
      val target = clampedCaretTarget(innerEditor.document, line, column)
      innerEditor.caretModel.moveToLogicalPosition(LogicalPosition(target.line, target.column))
    }
    focus()
  }

  internal fun focusExpressionAtStart() {
    val innerEditor = expressionEditor.textField.editor
    if (innerEditor != null && !innerEditor.isDisposed) {
      innerEditor.caretModel.moveToOffset(0)
    }
    focus()
  }

  internal fun focusExpressionAtEnd() {
    val innerEditor = expressionEditor.textField.editor
    if (innerEditor != null && !innerEditor.isDisposed) {
      innerEditor.caretModel.moveToOffset(innerEditor.document.textLength)
    }
    focus()
  }

  /**
   * Clamps the target so that, for example, column Int.MAX_VALUE ends up at the end of the line.
   * It then scrolls the caret into view before moving focus.
   */
  internal fun focusMainEditorAt(line: Int, column: Int) {
    val target = clampedCaretTarget(mainEditor.document, line, column)
    mainEditor.caretModel.moveToLogicalPosition(LogicalPosition(target.line, target.column))
    mainEditor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)

    requestFocusToMainEditor()
  }

  fun close() {
    // Cancelling runs the removal logging and inlay disposal set up in setupInlayDisposition, and
    // releases everything registered on the scope's disposable.
    coroutineScope.cancel()
  }
}
