/*
 * Each expression edit feeds a host change generation into a one-slot flow. A coroutine on the EDT
 * debounces it, commits the inner editor's document, repaints the PSI error elements as error
 * highlighters and reports the generation together with whether any errors exist. If the
 * breakpoint line changed during that pass, the same generation is queued again instead of being
 * reported.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.EditorTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Highlights the errors of the logpoint expression, debounced, and reports for which host change
 * generation the result holds.
 */
internal class XLogpointHighlighter(
  private val project: Project,
  private val mainEditor: EditorEx,
  private val textField: EditorTextField,
  coroutineScope: CoroutineScope,
  private val breakpointLine: () -> Int,
  private val onHighlighted: (hostChangeGeneration: Long, hasErrors: Boolean) -> Unit,
) {
  /**
   * Only the newest generation matters, so an older pending request is dropped.
   */
  private val requests = MutableSharedFlow<Long>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * Highlighters from the last pass, kept so the next pass can remove exactly these from the inner
   * editor's markup model.
   */
  private val highlighters = mutableListOf<RangeHighlighter>()

  init {
    coroutineScope.launch(Dispatchers.EDT) {
      @OptIn(FlowPreview::class)
      requests
        .debounce(EXPRESSION_HIGHLIGHTING_DEBOUNCE_MS)
        .collect { generation ->
          val line = breakpointLine()
          // Null means no editor or PSI file yet; the request is dropped and nothing is reported
          // until another edit arrives.
          val hasErrors = collectHighlightingPasses() ?: return@collect
          // The breakpoint moved while highlighting, so the context was stale: ask again.
          if (line != breakpointLine()) {
            // The retry goes through the debounce again, so it waits another full interval.
            requests.tryEmit(generation)
            return@collect
          }
          onHighlighted(generation, hasErrors)
        }
    }
  }

  /**
   * Does not suspend, so it can be called directly from edit listeners.
   */
  fun onExpressionChanged(hostChangeGeneration: Long) {
    requests.tryEmit(hostChangeGeneration)
  }

  /**
   * Paints the error elements of the expression into the inner editor; null while it has no editor.
   */
  private suspend fun collectHighlightingPasses(): Boolean? {
    val editor = textField.editor as? EditorEx ?: return null
    val documentManager = PsiDocumentManager.getInstance(project)
    // Committing first makes the PSI match the typed text; without it the error elements could
    // describe the previous text.
    commitEditorDocument(documentManager, editor)
    val psiFile = documentManager.getPsiFile(editor.document) ?: return null
    val errors = PsiTreeUtil.findChildrenOfType(psiFile, PsiErrorElement::class.java)

    val markupModel = editor.markupModel
    // Old highlighters go first, so errors that were fixed do not stay painted.
    highlighters.forEach(markupModel::removeHighlighter)
    highlighters.clear()
    // Colors come from the main editor's scheme, so the errors look like the host editor's own.
    val attributes = mainEditor.colorsScheme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES)
    for (error in errors) {
      val range = error.textRange
      highlighters += markupModel.addRangeHighlighter(range.startOffset, range.endOffset, HighlighterLayer.ERROR,
                                                      attributes, HighlighterTargetArea.EXACT_RANGE)
    }
    return errors.isNotEmpty()
  }
}

private suspend fun commitEditorDocument(documentManager: PsiDocumentManager, editor: EditorEx) {
  documentManager.commitDocument(editor.document)
}
