package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.debugger.impl.rpc.XBreakpointId
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.util.asDisposable
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * Factory service that manages inline logpoint prompts in the editor
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class XLogpointPromptFactory(private val project: Project, cs: CoroutineScope) {
  
  companion object {
    @JvmStatic
    fun getInstance(project: Project): XLogpointPromptFactory {
      return project.service()
    }
  }

  /**
   * Keyed by the breakpoint's file; a file's entry is removed once its last prompt is
   * unregistered, so an empty list is never kept. Each list is a CopyOnWriteArrayList, so a prompt
   * may add or remove prompts while the list is being iterated.
   */
  private val promptsByFile = mutableMapOf<VirtualFile, MutableList<XLogpointPrompt>>()

  init {
    // Initialize the log scope provider service
    RegistryBasedLogpointScopeProvider.getInstance(project)
    
    // Listen for editor creation/destruction
    val editorFactory = EditorFactory.getInstance()
    // The listener is tied to the service's coroutine scope, so it is removed when that scope
    // ends. It hears editors of every project; the notify methods filter by project.
    editorFactory.addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) {
        notifyEditorOpened(event.editor)
      }

      override fun editorReleased(event: EditorFactoryEvent) {
        notifyEditorClosed(event.editor)
      }
    }, cs.asDisposable())
  }

  internal fun createObserver(breakpoint: XLineBreakpointProxy, breakpointScope: CoroutineScope): XLogpointPromptObserver {
    return XLogpointPromptObserver(breakpoint, breakpointScope, this)
  }

  /**
   * Register a logpoint prompt for tracking
   */
  @ApiStatus.Internal
  fun registerPrompt(prompt: XLogpointPrompt) {
    // A breakpoint with no file cannot be matched to an editor, so it is neither tracked nor
    // counted in analytics.
    val file = prompt.breakpoint.file ?: return

    promptsByFile.getOrPut(file) { CopyOnWriteArrayList() }.add(prompt)
    
    // Track analytics for logpoint addition
    XLogpointUsageCollector.logAdded(project)
  }

  /**
   * Unregister a logpoint prompt from tracking
   */
  internal fun unregisterPrompt(prompt: XLogpointPrompt) {
    val file = prompt.breakpoint.file ?: return
    
    // Removing a prompt that was never registered is a no-op.
    promptsByFile[file]?.let { prompts ->
      prompts.remove(prompt)
      if (prompts.isEmpty()) {
        promptsByFile.remove(file)
      }
    }
  }

  /**
   * Count of all registered prompts across files
   */
  internal fun getActiveLogpointsCount(): Int {
    return promptsByFile.values.sumOf { it.size }
  }

  /**
   * Open editors of this project that show the given file
   */
  fun getOpenEditorsForFile(file: VirtualFile): List<EditorEx> {
    // Editors without a document file, and non-EditorEx editors, are dropped. The second filter
    // narrows the type for the compiler; the first already excludes other editors.
    return EditorFactory.getInstance()
      .allEditors
      .filter { editor ->
        editor.project == project &&
        editor is EditorEx &&
        FileDocumentManager.getInstance().getFile(editor.document) == file
      }
      .filterIsInstance<EditorEx>()
  }

  /**
   * Check if any prompt of the file with the given path has an editor at the given line
   */
  fun hasEditorAtLine(filePath: String, line: Int): Boolean {
    // Matches by path string rather than VirtualFile, so the whole map is scanned.
    for ((file, prompts) in promptsByFile) {
      if (file.path == filePath) {
        // Check if any prompts would show at this line
        for (prompt in prompts) {
          if (prompt.hasEditorAtLine(line)) {
            return true
          }
        }
      }
    }
    return false
  }

  @RequiresEdt
  @ApiStatus.Internal
  fun findLogpointEditor(hostEditor: EditorEx, breakpointLine: Int): XLogpointEditor? {
    val document = hostEditor.document
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    // Returns the first prompt whose editor in this host sits on the line; later prompts on the
    // same line are not checked.
    val prompts = promptsByFile[file] ?: return null

    for (prompt in prompts) {
      val editor = prompt.getEditor(hostEditor) ?: continue
      if (editor.breakpointLine() == breakpointLine) {
        return editor
      }
    }
    return null
  }

  @ApiStatus.Internal
  @RequiresEdt
  fun findPrompt(file: VirtualFile, breakpointId: XBreakpointId): XLogpointPrompt? {
    // Returns null both for an untracked file and for an id not found in it.
    return promptsByFile[file]?.find { it.breakpoint.id == breakpointId }
  }

  /**
   * Notify the prompts of the editor's file that the editor was opened
   */
  @RequiresEdt
  private fun notifyEditorOpened(editor: com.intellij.openapi.editor.Editor) {
    // Editors of other projects and plain Editor instances are ignored.
    if (editor.project != project) return
    if (editor !is EditorEx) return
    
    val document = editor.document
    // Editors whose document has no backing file are skipped.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    
    promptsByFile[file]?.forEach { prompt ->
      prompt.editorOpened(editor)
    }
  }

  /**
   * Notify the prompts of the editor's file that the editor was closed
   */
  @RequiresEdt
  private fun notifyEditorClosed(editor: com.intellij.openapi.editor.Editor) {
    if (editor.project != project) return
    if (editor !is EditorEx) return

    val document = editor.document
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    
    promptsByFile[file]?.forEach { prompt ->
      prompt.editorClosed(editor)
    }
  }
}
