/*
 * Drives the logpoint UI through the editor and action APIs, doing every UI step on the event
 * thread while main waits between steps. Each step goes through edt, which runs it with
 * invokeAndWait and returns its result. The toggle action takes the project and the editor from a
 * data context. The one breakpoint it creates is then read from the breakpoint manager. The
 * prompt's editor is found by polling and matched by user data, then typed into one character at a
 * time.
 */
package examples.logpoints

import com.intellij.debugger.logpoints.frontend.LOGPOINT_EXPRESSION_EDITOR_KEY
import com.intellij.debugger.logpoints.frontend.XLogpointPromptFactory
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy
import com.intellij.testFramework.LightVirtualFile
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

private const val SOURCE = """class Greeter {
  void greet(String name) {
    String text = "Hello, " + name;
    System.out.println(text);
  }
}
"""

/**
 * The cast lets T be nullable; an exception thrown in block reaches main wrapped by invokeAndWait.
 */
private fun <T> edt(block: () -> T): T {
  var result: T? = null
  SwingUtilities.invokeAndWait { result = block() }
  @Suppress("UNCHECKED_CAST")
  return result as T
}

/**
 * Plays the host: opens an editor on a small Java file (in a window when there is a display),
 * toggles a logpoint at line 4 so its prompt appears above it, types an expression into the
 * prompt and prints what the breakpoint saved.
 */
fun main() {
  val project = ProjectImpl("example")
  val file = LightVirtualFile("Greeter.java", SOURCE)
  // The document comes from the light file, so the editor shows SOURCE.
  val editor = edt { EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project) }
  // frame is null when headless; the typing delay and the cleanup below branch on that.
  val frame = if (GraphicsEnvironment.isHeadless()) null else edt {
    JFrame("Logpoints: Greeter.java").apply {
      defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
      contentPane.add(editor.component)
      setSize(720, 360)
      isVisible = true
    }
  }

  // Logical lines count from zero, so 3 is the fourth line, the println.
  val line = 3
  edt {
    editor.caretModel.moveToLogicalPosition(LogicalPosition(line, 0))
    // The context answers only the ids "project" and "editor"; any other id gives null.
    val context = DataContext { id -> if (id == "project") project else if (id == "editor") editor else null }
    ActionManager.getInstance().getAction("ToggleLogpointAction").actionPerformed(AnActionEvent(context, Presentation()))
  }
  // single() throws unless the toggle has left exactly one breakpoint by the time the edt call
  // returns.
  val breakpoint = XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project).allBreakpoints.single()

  // The prompt appears above the line; its inner editor is marked with its owner.
  var logpointEditor: Any? = null
  // Retries every 50 ms until findLogpointEditor returns non-null, and loops forever if no prompt
  // appears.
  while (logpointEditor == null) {
    Thread.sleep(50)
    logpointEditor = edt { XLogpointPromptFactory.getInstance(project).findLogpointEditor(editor, line) }
  }
  // The match compares the user data with the found object by identity, not by equals.
  val promptEditor = edt { EditorFactory.getInstance().allEditors.first { it.getUserData(LOGPOINT_EXPRESSION_EDITOR_KEY) === logpointEditor } }
  // line + 1 turns the zero-based 3 into the fourth line as counted in the editor.
  println("Logpoint put between lines ${line} and ${line + 1} of ${file.name}; its prompt is shown above line ${line + 1}.")

  // Each character is inserted at the caret and the caret moved past it, so the text builds left
  // to right as typing would; the pause is 5 ms headless and 60 ms with a window.
  for (c in "\"greeting \" + text") {
    edt {
      val offset = promptEditor.caretModel.offset
      promptEditor.document.insertString(offset, c.toString())
      promptEditor.caretModel.moveToOffset(offset + 1)
    }
    Thread.sleep(if (frame == null) 5 else 60)
  }
  Thread.sleep(800)
  println("Typed into the prompt: ${edt { promptEditor.document.text }}")
  // Prints null when the breakpoint has no log expression object.
  println("Saved log expression of the breakpoint: ${breakpoint.logExpressionObject?.expression}")

  if (frame == null) {
    // Headless, every editor is released and the project disposed; with a window both stay, and
    // closing it only disposes the frame.
    edt { EditorFactory.getInstance().allEditors.forEach { EditorFactory.getInstance().releaseEditor(it) } }
    project.dispose()
  }
  else {
    println("Close the window to end.")
  }
}
