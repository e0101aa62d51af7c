/*
 * Wraps an existing arrow-key editor action so the caret can step between the main editor and an
 * inline logpoint prompt. Before the wrapped handler runs, doExecute tries a jump. An editor that
 * carries LOGPOINT_EXPRESSION_EDITOR_KEY is treated as the prompt's own editor and may jump out to
 * the main editor. Any other editor asks the project's XLogpointPromptFactory for a prompt next to
 * the caret and may jump in. The Right, Left, Up and Down subclasses decide where each jump lands,
 * and every successful jump is logged with its direction.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.ex.EditorEx

sealed class XLogpointCaretBackForthHandler private constructor(
    private val originalHandler: EditorActionHandler,
) : EditorActionHandler() {
  /**
   * Enablement comes from the wrapped handler, so this wrapper is enabled exactly where the
   * original action is.
   */
  final override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean =
    originalHandler.isEnabled(editor, caret, dataContext)

  /**
   * A successful jump consumes the keystroke. Only when no jump applies does the original caret
   * movement run.
   */
  final override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    if (editor is EditorEx && moveInsideOrOutsideLogpointEditor(editor)) {
      return
    }

    originalHandler.execute(editor, caret, dataContext)
  }

  /**
   * Arrow navigation can move focus in two directions:
   * - from the main editor caret to the inline logpoint prompt,
   * - from the inline prompt caret back to the main editor.
   *
   * This helper picks the correct subclass hooks based on where the arrow key was pressed and then applies
   * the matching move.
   */
  private fun moveInsideOrOutsideLogpointEditor(hostEditor: EditorEx): Boolean {
    if (hostEditor.isDisposed) {
      return false
    }

    val caretModel = hostEditor.caretModel
    // With several carets there is no single position to carry across, so the default behaviour is
    // kept.
    if (caretModel.caretCount != 1) {
      return false
    }

    // With a selection, the key keeps its normal meaning of collapsing or extending the selection.
    if (hostEditor.selectionModel.hasSelection()) {
      return false
    }

    // A non-null value means the caret is inside a prompt, so only the outward move is tried and
    // the factory is not needed.
    val logpointEditor = hostEditor.getUserData(LOGPOINT_EXPRESSION_EDITOR_KEY)
    if (logpointEditor != null) {
      val moved = moveFromLogpointToHostEditor(hostEditor, caretModel.primaryCaret, logpointEditor)
      if (moved) {
        hostEditor.project?.let { XLogpointUsageCollector.logArrowNavigation(it, XLogpointArrowNavigationDirection.FROM_LOGPOINT_EDITOR) }
      }
      return moved
    }

    val project = hostEditor.project ?: return false
    // getServiceIfCreated does not create the factory service. If it was never created, no jump
    // into a prompt is attempted.
    val factory = project.getServiceIfCreated(XLogpointPromptFactory::class.java) ?: return false
    val moved = moveFromHostToLogpointEditor(hostEditor, caretModel.primaryCaret, factory)
    if (moved) {
      XLogpointUsageCollector.logArrowNavigation(project, XLogpointArrowNavigationDirection.TO_LOGPOINT_EDITOR)
    }
    return moved
  }

  /**
   * Returns true only after focus has moved. False lets the original handler perform the ordinary
   * caret move.
   */
  protected abstract fun moveFromHostToLogpointEditor(editor: EditorEx, caret: Caret, factory: XLogpointPromptFactory): Boolean
  protected abstract fun moveFromLogpointToHostEditor(editor: EditorEx, caret: Caret, owner: XLogpointEditor): Boolean

  class Right(originalHandler: EditorActionHandler) : XLogpointCaretBackForthHandler(originalHandler) {
    override fun moveFromHostToLogpointEditor(editor: EditorEx, caret: Caret, factory: XLogpointPromptFactory): Boolean {
      val document = editor.document
      val line = caret.logicalPosition.line
      if (caret.offset != document.getLineEndOffset(line)) {
        return false
      }
      val logpointEditor = factory.findLogpointEditor(editor, line + 1) ?: return false
      logpointEditor.focusExpressionAtStart()
      return true
    }

    override fun moveFromLogpointToHostEditor(editor: EditorEx, caret: Caret, owner: XLogpointEditor): Boolean {
      if (caret.offset != editor.document.textLength) {
        return false
      }
      owner.focusMainEditorAt(owner.breakpointLine(), 0)
      return true
    }
  }

  /**
   * Left from the start of a line enters that line's own prompt at the expression end. Left from
   * offset 0 of a prompt goes to the end of the line above the breakpoint line, because
   * focusMainEditorAt clamps Int.MAX_VALUE to the line length.
   */
  class Left(originalHandler: EditorActionHandler) : XLogpointCaretBackForthHandler(originalHandler) {
    override fun moveFromHostToLogpointEditor(editor: EditorEx, caret: Caret, factory: XLogpointPromptFactory): Boolean {
      val document = editor.document
      val line = caret.logicalPosition.line
      if (caret.offset != document.getLineStartOffset(line)) {
        return false
      }
      val logpointEditor = factory.findLogpointEditor(editor, line) ?: return false
      logpointEditor.focusExpressionAtEnd()
      return true
    }

    override fun moveFromLogpointToHostEditor(editor: EditorEx, caret: Caret, owner: XLogpointEditor): Boolean {
      if (caret.offset != 0) {
        return false
      }
      val lineAbove = owner.breakpointLine() - 1
      if (lineAbove < 0) {
        return false
      }
      owner.focusMainEditorAt(lineAbove, Int.MAX_VALUE)
      return true
    }
  }

  /**
   * Up carries the caret column relative to indentation. For example, an indent of 4 and caret
   * column 10 on a line with a prompt puts the caret at column 6 on the prompt's last line.
   */
  class Up(originalHandler: EditorActionHandler) : XLogpointCaretBackForthHandler(originalHandler) {
    override fun moveFromHostToLogpointEditor(editor: EditorEx, caret: Caret, factory: XLogpointPromptFactory): Boolean {
      val line = caret.logicalPosition.line
      val column = caret.logicalPosition.column
      val logpointEditor = factory.findLogpointEditor(editor, line) ?: return false

      val document = editor.document
      val indentWidth = firstNonWhitespaceColumn(document, line)
      // A caret inside the leading whitespace does not jump, so the ordinary upward move happens
      // instead.
      if (column < indentWidth) {
        return false
      }

      // When jumping upwards, place the caret on the last line of the logpoint expression, keeping the
      // main-editor column measured from the line's first non-whitespace character.
      logpointEditor.putCaretAtExpression(line = Int.MAX_VALUE, column = column - indentWidth)
      return true
    }

    /**
     * Up jumps out only from the prompt's first line. The caret lands on the line above the
     * breakpoint line, at the prompt column plus the breakpoint line's indentation.
     */
    override fun moveFromLogpointToHostEditor(editor: EditorEx, caret: Caret, owner: XLogpointEditor): Boolean {
      if (caret.logicalPosition.line != 0) {
        return false
      }

      val lineAbove = owner.breakpointLine() - 1
      if (lineAbove < 0) {
        return false
      }

      // The inline prompt sits above the breakpoint line, so moving up from its first line lands on the line
      // before the breakpoint line, shifting the caret column by the breakpoint line's indentation.
      owner.focusMainEditorAt(lineAbove, caret.logicalPosition.column + owner.breakpointLineIndent())
      return true
    }
  }

  class Down(originalHandler: EditorActionHandler) : XLogpointCaretBackForthHandler(originalHandler) {
    override fun moveFromHostToLogpointEditor(editor: EditorEx, caret: Caret, factory: XLogpointPromptFactory): Boolean {
      val line = caret.logicalPosition.line
      val column = caret.logicalPosition.column
      val logpointEditor = factory.findLogpointEditor(editor, line + 1) ?: return false
      val document = editor.document
      val indentWidth = firstNonWhitespaceColumn(document, line + 1)
      if (column < indentWidth) {
        return false
      }

      logpointEditor.putCaretAtExpression(line = 0, column = column - indentWidth)
      return true
    }

    override fun moveFromLogpointToHostEditor(editor: EditorEx, caret: Caret, owner: XLogpointEditor): Boolean {
      // Coercion keeps maxLine at 0 even when lineCount is 0.
      val maxLine = (editor.document.lineCount - 1).coerceAtLeast(0)
      if (caret.logicalPosition.line != maxLine) {
        return false
      }
      // Symmetric with Up handler: pass caretColumn + breakpointLineIndent to compensate for
      // indentation differences between the main editor and the inline prompt.
      owner.focusMainEditorAt(owner.breakpointLine(), caret.logicalPosition.column + owner.breakpointLineIndent())
      return true
    }
  }
}
