/*
 * Drives the logpoint prompt end to end through the fixture's editor: toggling, typing, Esc, undo,
 * caret movement across the prompt border, error highlighting, font following and the edit action.
 * Results that arrive asynchronously are awaited with waitFor. Editors are touched only inside
 * edt.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import com.intellij.xdebugger.impl.actions.EditBreakpointAction
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.KeyStroke
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogpointPromptTest : LogpointFixture() {
  /**
   * The inner editor is looked up on each call because the prompt can replace it, as the
   * highlighting test checks.
   */
  private fun inner(logpointEditor: XLogpointEditor): EditorEx = edt { logpointEditor.innerExpressionEditor()!! }

  /**
   * Inserts at the inner editor's caret, as typing would, without sending key events.
   */
  private fun type(logpointEditor: XLogpointEditor, text: String) = edt {
    val inner = logpointEditor.innerExpressionEditor()!!
    inner.document.insertString(inner.caretModel.offset, text)
  }

  /** Runs the key's action bound in the prompt, as a key press inside it would. */
  private fun press(logpointEditor: XLogpointEditor, keyStroke: KeyStroke) = edt {
    val component = logpointEditor.expressionComponent
    // The stroke is looked up in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so it must be bound
    // there or the lookup yields null.
    val key = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke)
    component.actionMap.get(key).actionPerformed(null)
  }

  /**
   * Runs the handler registered for the editor action id directly on the given editor, with an
   * empty data context.
   */
  private fun arrow(editor: EditorEx, actionId: String) = edt {
    com.intellij.openapi.editor.actionSystem.EditorActionManager.getInstance().getActionHandler(actionId)
      .execute(editor, null, com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT)
  }

  /**
   * Clears any dialog answer a test set, so later tests do not get it.
   */
  @AfterEach
  fun resetDialog() = TestDialogManager.setTestDialog(null)

  @Test
  fun `toggling puts a non-suspending logpoint with a prompt above its line, and toggling again removes both`() {
    val breakpoint = toggleLogpoint(2)!!
    assertEquals(XLineBreakpointVerticalPlacement.INTER_LINE, breakpoint.verticalPlacement)
    assertEquals(SuspendPolicy.NONE, breakpoint.suspendPolicy)
    val logpointEditor = logpointEditor()
    assertEquals(1, edt { factory.getActiveLogpointsCount() })
    // The inner editor carries a back-reference to its XLogpointEditor under
    // LOGPOINT_EXPRESSION_EDITOR_KEY.
    assertSame(logpointEditor, inner(logpointEditor).getUserData(LOGPOINT_EXPRESSION_EDITOR_KEY))
    assertTrue(Statistics.has("added"))
    // the inlay sits on the first non-blank character of "    int x = 1;"
    val inlayComponent = logpointEditor.expressionComponent
    assertTrue(edt { inlayComponent.isShowing || inlayComponent.parent != null })

    val action = ActionManager.getInstance().getAction("ToggleLogpointAction") as ToggleLogpointAction
    assertEquals(XLineBreakpointVerticalPlacement.INTER_LINE, action.expectedVerticalPlacement)
    assertNotNull(action.touchbarIcon)

    // Toggling the same line again removes the breakpoint, so toggleLogpoint finds none. The
    // prompt's removal and its usage event follow asynchronously.
    assertNull(toggleLogpoint(2))
    waitFor("prompt gone") { factory.getActiveLogpointsCount() == 0 }
    waitFor("removal logged") { Statistics.has("removed") }
  }

  @Test
  fun `each open editor of the file gets its own prompt, closed with the editor`() {
    toggleLogpoint(2)
    logpointEditor()
    val second = edt { EditorFactory.getInstance().createEditor(document, project) }
    waitFor("second prompt") { factory.findLogpointEditor(second, 2) != null }
    edt { EditorFactory.getInstance().releaseEditor(second) }
    // Releasing only the second editor logs one removal with source OTHER, while the first editor
    // keeps its prompt.
    waitFor("second prompt closed") { Statistics.events.any { it.contains("removed") && it.contains("source=OTHER") } }
    assertNotNull(edt { factory.findLogpointEditor(editor, 2) })
  }

  @Test
  fun `typed text is saved to the breakpoint after the debounce, blank text as the empty expression`() {
    val breakpoint = toggleLogpoint(2)!!
    val logpointEditor = logpointEditor()
    type(logpointEditor, "x + 1")
    // Right after typing nothing is saved yet, because saving waits for a debounce.
    assertNull(breakpoint.logExpressionObjectInt)
    waitFor("saved") { breakpoint.logExpressionObject?.expression == "x + 1" }
    assertTrue(breakpoint.isLogExpressionEnabled)
    // "x + 1" is one line with no leading whitespace, so both counts are 1.
    assertTrue(Statistics.events.any { it.contains("expression.saved") && it.contains("lines=1 zero_indent_lines=1") })

    // Four empty round trips on the event thread let the saved expression come back into the
    // prompt before the next edit.
    repeat(4) { edt {} } // the breakpoint's change is shown back in the prompt first
    edt { inner(logpointEditor).document.setText("   ") }
    // Text of spaces only is stored as the shared EMPTY_EXPRESSION instance, which is checked by
    // identity.
    waitFor("blank saved") { breakpoint.logExpressionObject === XExpressionImpl.EMPTY_EXPRESSION }
  }

  @Test
  fun `the prompt follows its line through host edits and takes the expression set on the breakpoint`() {
    val breakpoint = toggleLogpoint(2)!!
    val logpointEditor = logpointEditor()
    edt { document.insertString(0, "\n") }
    waitFor("moved to line 3") { logpointEditor.breakpointLine() == 3 && factory.findLogpointEditor(editor, 3) != null }

    edt {
      (document as DocumentImpl).setInBulkUpdate(true)
      document.insertString(0, "// header\n")
      (document as DocumentImpl).setInBulkUpdate(false)
    }
    waitFor("moved to line 4 after the bulk update") { logpointEditor.breakpointLine() == 4 }

    // An expression set on the breakpoint itself must be copied into the prompt's text.
    edt {
      breakpoint.isLogExpressionEnabled = true
      breakpoint.logExpressionObject = XExpressionImpl.fromText("y")
    }
    waitFor("refreshed") { inner(logpointEditor).document.text == "y" }
  }

  @Test
  fun `Esc on a fresh prompt removes the logpoint, after typing it only leaves the prompt`() {
    toggleLogpoint(2)
    // A freshly toggled logpoint has no expression, so Esc removes the breakpoint itself and logs
    // source ESCAPE_ON_FRESH.
    press(logpointEditor(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
    assertTrue(manager.allBreakpoints.isEmpty())
    waitFor("prompt gone") { factory.getActiveLogpointsCount() == 0 }
    waitFor("removal logged") { Statistics.events.any { it.contains("source=ESCAPE_ON_FRESH") } }

    val breakpoint = toggleLogpoint(2)!!
    val logpointEditor = logpointEditor()
    type(logpointEditor, "x")
    // After typing, the prompt is no longer fresh, so Esc keeps the breakpoint.
    press(logpointEditor, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
    assertEquals(listOf(breakpoint), manager.allBreakpoints)

    // closing a fresh prompt leaves the other prompt's keys and the editor listener in place
    toggleLogpoint(3)
    // Dropping the fresh line-3 logpoint leaves one prompt. Esc on the line-2 prompt must still
    // keep its breakpoint, and a later editor must still get a prompt.
    press(logpointEditor(3), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
    waitFor("fresh prompt gone") { factory.getActiveLogpointsCount() == 1 }
    press(logpointEditor, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
    assertEquals(listOf(breakpoint), manager.allBreakpoints)
    val second = edt { EditorFactory.getInstance().createEditor(document, project) }
    waitFor("prompt in a later editor") { factory.findLogpointEditor(second, 2) != null }
  }

  @Test
  fun `undo takes back the prompt's own typing first, then the host's edit once confirmed`() {
    edt { document.insertString(0, "// top\n") }
    toggleLogpoint(3)
    val logpointEditor = logpointEditor(3)
    type(logpointEditor, "x")
    // Uses the first keystroke bound to the global Undo action and presses it inside the prompt.
    val undo = ActionManager.getInstance().getAction("\$Undo").shortcutSet.keyStrokes[0]
    press(logpointEditor, undo)
    assertEquals("", edt { inner(logpointEditor).document.text })

    // Undoing the host's edit asks for confirmation. Answer 1 declines, so the comment line stays.
    TestDialogManager.setTestDialog { 1 }
    press(logpointEditor, undo)
    assertTrue(edt { document.text.startsWith("// top\n") })

    // Answer 0 confirms, and the host text returns exactly to TEXT.
    TestDialogManager.setTestDialog { 0 }
    press(logpointEditor, undo)
    assertEquals(TEXT, edt { document.text })
    manager.allBreakpoints.forEach { manager.removeBreakpoint(it) }
    // The removal that follows is expected to be logged with source UNDO.
    waitFor("removal logged") { Statistics.events.any { it.contains("source=UNDO") } }
  }

  @Test
  fun `arrow keys move between the code and the prompt by the rules`() {
    toggleLogpoint(2)
    val logpointEditor = logpointEditor()
    val inner = inner(logpointEditor)
    // The prompt now holds "abcdef", with caret offsets 0 to 6.
    type(logpointEditor, "abcdef")
    fun hostAt(line: Int, column: Int) = edt { editor.caretModel.moveToLogicalPosition(LogicalPosition(line, column)) }
    fun innerAt(offset: Int) = edt { inner.caretModel.moveToOffset(offset) }

    innerAt(3)
    hostAt(1, 12)
    arrow(editor, "EditorRight")
    assertEquals(0, inner.caretModel.offset)
    assertTrue(Statistics.events.any { it.contains("arrow.navigation") && it.contains("TO_LOGPOINT_EDITOR") })

    innerAt(6)
    arrow(inner, "EditorRight")
    assertEquals(LogicalPosition(2, 0), editor.caretModel.logicalPosition)
    assertTrue(Statistics.events.any { it.contains("FROM_LOGPOINT_EDITOR") })

    innerAt(2)
    arrow(editor, "EditorLeft")
    assertEquals(6, inner.caretModel.offset)
    innerAt(0)
    arrow(inner, "EditorLeft")
    assertEquals(LogicalPosition(1, 12), editor.caretModel.logicalPosition)

    hostAt(2, 6)
    arrow(editor, "EditorUp")
    assertEquals(LogicalPosition(0, 2), inner.caretModel.logicalPosition)
    hostAt(2, 2)
    arrow(editor, "EditorUp")
    assertEquals(LogicalPosition(1, 2), editor.caretModel.logicalPosition)

    // Vertical moves keep the 4-column indentation offset: host column 7 goes to prompt column 3,
    // prompt column 3 down to host column 7, and prompt column 1 up to host column 5.
    hostAt(1, 7)
    arrow(editor, "EditorDown")
    assertEquals(LogicalPosition(0, 3), inner.caretModel.logicalPosition)
    innerAt(3)
    arrow(inner, "EditorDown")
    assertEquals(LogicalPosition(2, 7), editor.caretModel.logicalPosition)
    innerAt(1)
    arrow(inner, "EditorUp")
    assertEquals(LogicalPosition(1, 5), editor.caretModel.logicalPosition)

    hostAt(1, 12)
    edt { editor.selectionModel.setSelection(13, 14) }
    arrow(editor, "EditorRight")
    assertEquals(LogicalPosition(2, 0), editor.caretModel.logicalPosition)
  }

  @Test
  fun `errors in the expression are highlighted, and after a host edit they rebuild its document`() {
    toggleLogpoint(2)
    val logpointEditor = logpointEditor()
    type(logpointEditor, "foo()")
    // "foo()" parses cleanly, so after a 300 ms wait no highlighters are present.
    Thread.sleep(300)
    assertEquals(0, edt { inner(logpointEditor).markupModel.allHighlighters.size })
    val before = inner(logpointEditor)

    // A host edit at the end of the file keeps the same inner editor.
    edt { document.insertString(document.textLength, "\n") }
    assertSame(before, inner(logpointEditor))
    // Deleting offsets 4 to 5 removes the closing parenthesis and leaves "foo(", which must be
    // highlighted as an error.
    edt { before.document.deleteString(4, 5) }
    waitFor("error shown") { logpointEditor.innerExpressionEditor()!!.markupModel.allHighlighters.isNotEmpty() }
    // The inner editor is later replaced by a rebuilt one that keeps the text and the
    // back-reference.
    waitFor("document rebuilt") { logpointEditor.innerExpressionEditor() !== before }
    assertNotSame(before, inner(logpointEditor))
    assertEquals("foo(", edt { inner(logpointEditor).document.text })
    assertSame(logpointEditor, inner(logpointEditor).getUserData(LOGPOINT_EXPRESSION_EDITOR_KEY))
  }

  @Test
  fun `the prompt font follows the host editor and a scheme change refreshes it`() {
    toggleLogpoint(2)
    val logpointEditor = logpointEditor()
    // A host font size of 20 must reach the inner editor. A later global scheme change must
    // replace a local 9 with 20 again.
    edt { editor.colorsScheme.setEditorFontSize(20f) }
    assertEquals(20f, inner(logpointEditor).colorsScheme.editorFontSize2D)
    edt { inner(logpointEditor).colorsScheme.setEditorFontSize(9f) }
    edt { project.messageBus.syncPublisher(com.intellij.openapi.editor.colors.EditorColorsManager.TOPIC).globalSchemeChange(null) }
    assertEquals(20f, inner(logpointEditor).colorsScheme.editorFontSize2D)
  }

  @Test
  fun `editing a logpoint brings up its prompt`() {
    toggleLogpoint(2)
    logpointEditor()
    edt { editor.caretModel.moveToLogicalPosition(LogicalPosition(2, 6)) }
    // The edit action on the logpoint under the caret must bring up its prompt and leave the
    // breakpoint in place.
    edt { EditBreakpointAction().actionPerformed(event()) }
    // the prompt's focus() opened the file at the logpoint
    assertEquals(LogicalPosition(2, 0), editor.caretModel.logicalPosition)
    assertFalse(manager.allBreakpoints.isEmpty())
  }
}
