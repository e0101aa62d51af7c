/*
 * Test support for the logpoint tests. It runs code on the Swing event thread, polls for results
 * that arrive asynchronously, captures usage-statistics log records, and gives each test a fresh
 * project with one editor on a small Java file. Tests call toggleLogpoint to place or remove a
 * logpoint and logpointEditor to wait for its prompt. tearDown removes the breakpoints, releases
 * every editor, disposes the project and resets the two logpoint registry keys.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach

const val TEXT = "class A {\n  void f() {\n    int x = 1;\n  }\n}"

/**
 * Runs the block on the event dispatch thread and returns its result. From another thread it
 * blocks in invokeAndWait, and getOrThrow rethrows any exception the block threw, as captured by
 * runCatching.
 */
fun <T> edt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/**
 * Evaluates the condition on the event thread and sleeps 20 ms between tries. With the default
 * 5000 ms, the failing check ends the test after roughly 250 tries.
 */
fun waitFor(message: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!edt(condition)) {
    check(System.currentTimeMillis() < end) { "timed out: $message" }
    Thread.sleep(20)
  }
}

/** The usage events written so far, as "group/event project field=value ...". */
object Statistics {
  val events = CopyOnWriteArrayList<String>()
  private val logger = Logger.getLogger("statistics")

  init {
    logger.apply {
      // Parent handlers are turned off so that captured records are not also printed by the root
      // logger.
      useParentHandlers = false
      addHandler(object : Handler() {
        override fun publish(record: LogRecord) { events += record.message }
        override fun flush() {}
        override fun close() {}
      })
    }
  }

  /**
   * Matches by prefix, so has("removed") holds for any removed event, whatever its fields.
   */
  fun has(event: String) = events.any { it.startsWith("debugger.logpoints/$event") }
}

/** A project with one open editor on a small Java file, as the host would have it. */
abstract class LogpointFixture {
  val project = ProjectImpl("test")
  val file = LightVirtualFile("A.java", TEXT)
  val document = FileDocumentManager.getInstance().getDocument(file)
  val editor: EditorEx = edt { EditorFactory.getInstance().createEditor(document, project) }
  val manager get() = XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project)
  val factory get() = XLogpointPromptFactory.getInstance(project)

  init {
    // Statistics is one object for the whole process, so each new fixture clears the events left
    // by earlier tests.
    Statistics.events.clear()
  }

  /**
   * Answers only the "project" and "editor" data ids. Every other lookup gets null.
   */
  fun event(editor: EditorEx = this.editor) = AnActionEvent(DataContext { id ->
    when (id) {
      "project" -> project
      "editor" -> editor
      else -> null
    }
  }, Presentation())

  /** Puts the caret on the line and runs the toggle action; returns the logpoint left there, if any. */
  fun toggleLogpoint(line: Int): XLineBreakpointProxy? {
    edt {
      editor.caretModel.moveToLogicalPosition(LogicalPosition(line, 0))
      ActionManager.getInstance().getAction("ToggleLogpointAction").actionPerformed(event())
    }
    // Returns the first breakpoint of the whole project. It is null once toggling has removed the
    // only one.
    return manager.allBreakpoints.firstOrNull()
  }

  fun logpointEditor(line: Int = 2): XLogpointEditor {
    // Prompts appear asynchronously, so the lookup is polled first and then done once more on the
    // event thread to return the editor.
    waitFor("prompt at line $line") { factory.findLogpointEditor(editor, line) != null }
    return edt { factory.findLogpointEditor(editor, line)!! }
  }

  @AfterEach
  fun tearDown() {
    manager.allBreakpoints.forEach { manager.removeBreakpoint(it) }
    edt { EditorFactory.getInstance().allEditors.forEach { EditorFactory.getInstance().releaseEditor(it) } }
    project.dispose()
    // Restores the registry keys that tests change. The suggestion area gets its option list back
    // with MEDIUM starred.
    Registry.get("xdebugger.logpoints.enabled").setValue("true")
    Registry.get("xdebugger.logpoints.suggestion.area").setValue("[NONE|SMALL|MEDIUM*|LARGE]")
  }
}
