/*
 * Wraps an existing ConsoleView so that its output can sit next to a collapsible stack trace side
 * panel, while almost every ConsoleView call is passed straight to the delegate. attachToProcess
 * wraps the incoming process handler and attaches the delegate to the wrapped one, and
 * handlerWrapper can only be read after that call. showStackTrace and hideStackTrace fill or clear
 * the side panel and expand or collapse it. Disposing this console disposes the delegate, which in
 * turn removes the side panel from the layout.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.DebuggerProcessHandlerWrapper
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.wrapDebuggerProcessHandler
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ConsoleViewPlace
import com.intellij.execution.ui.ConsoleViewWithDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorScrollingPositionKeeper
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.frame.XStackFrame
import java.lang.invoke.MethodHandles
import javax.swing.JComponent

/**
 * Not a console factory. Wraps a [ConsoleView] instance.
 */
internal class LogCapturingConsoleImpl(
  project: Project,
  private val delegate: ConsoleView,
  private val consoleEditorGetter: () -> Editor?
) : ConsoleView, ConsoleViewWithDelegate,
    LogCapturingConsole {

  /**
   * Stays null until the first attachToProcess call; handlerWrapper reads it and throws while it
   * is still null.
   */
  private var wrapper: DebuggerProcessHandlerWrapper? = null

  /**
   * Callers must read this only after attachToProcess, or it throws IllegalStateException naming
   * the delegate.
   */
  override val handlerWrapper: DebuggerProcessHandlerWrapper
    get() = wrapper ?: throw IllegalStateException(
      "LogCapturingConsoleImpl.handlerWrapper accessed before attachToProcess() was called. " +
      "This usually means LogCapture.SessionData was created before the process handler was attached " +
      "to the wrapping console — the expected order is decorate -> attachToProcess -> DebuggerSession created. " +
      "delegate=$delegate"
    )

  private val stackTracePanel: StackTraceSidePanel = StackTraceSidePanel(project)

  /**
   * The two lambdas close the stack trace panel and run each expand or collapse step; mainPanel is
   * lazy, so using it inside the lambda only builds it if it was not built already.
   */
  private val expandablePanel: ExpandablePanel = ExpandablePanel(
    stackTracePanel, false,
    LogCaptureBundle.message("debugger.log.capture.stack.trace.panel.title"),
    LogCaptureBundle.message("debugger.log.capture.stack.trace.panel.close"),
    "LogCaptureStackTracePanel",
    { stackTracePanel.closeStackTrace() },
    { action ->
      val editor = consoleEditorGetter()
      // When the console editor exists, the layout change and revalidation run inside
      // EditorScrollingPositionKeeper so the visible log lines do not jump; with no editor the
      // action just runs.
      editor?.let {
        EditorScrollingPositionKeeper.perform(editor, true) {
          action.run()
          mainPanel.validate()
        }
      } ?: action.run()
    },
  )

  /**
   * Built on first access, which is usually getComponent, so the delegate's component is only
   * placed into this panel once something asks for it.
   */
  private val mainPanel: BorderLayoutPanel by lazy {
    BorderLayoutPanel().apply {
      // Hands the delegate's component to expandablePanel along with the proportion key and 0.7f,
      // so this panel holds both the console and the side panel.
      expandablePanel.addTo(this, delegate.component, "LogCaptureStackTracePanelProportion", 0.7f)
    }
  }

  /**
   * Holds the unwrapped handler from the first attach so that later calls can be compared against
   * it by identity.
   */
  private var attachedToProcessHandler: ProcessHandler? = null

  /**
   * Hooked to the delegate's lifetime, so the side panel is detached whether the delegate is
   * disposed directly or through dispose below.
   */
  init {
    Disposer.register(delegate) {
      expandablePanel.removeFrom(mainPanel)
    }
  }

  override fun getDelegate(): ConsoleView = delegate

  /**
   * Disposes only the delegate; cleanup of this wrapper happens through the callback registered in
   * init.
   */
  override fun dispose() {
    Disposer.dispose(delegate)
  }

  override fun getComponent(): JComponent {
    return mainPanel
  }

  /**
   * Fills the panel first and then expands it, so the panel is never shown empty.
   */
  override fun showStackTrace(frames: List<XStackFrame>, selectedIndex: Int) {
    stackTracePanel.showStackTrace(frames, selectedIndex)
    expandablePanel.toggleExpand(true)
  }

  override fun hideStackTrace() {
    stackTracePanel.clearStackTrace()
    expandablePanel.toggleExpand(false)
  }

  override fun getContentSize(): Int = delegate.contentSize

  override fun requestScrollingToEnd() {
    delegate.requestScrollingToEnd()
  }

  override fun getPlace(): ConsoleViewPlace = delegate.place

  /**
   * Only the first call does real work. A repeated call with the same handler does nothing, and a
   * call with a different handler is reported through a logger assertion without attaching again.
   */
  override fun attachToProcess(processHandler: ProcessHandler) {
    if (attachedToProcessHandler == null) {
      // Stored before the delegate attaches, so handlerWrapper is already readable while the
      // delegate is attaching.
      val wrapper = wrapDebuggerProcessHandler(processHandler)
      this.wrapper = wrapper
      // The delegate listens to the wrapped handler, not the original, so its output passes
      // through the wrapper.
      delegate.attachToProcess(wrapper.processHandler)
      attachedToProcessHandler = processHandler
    } else {
      Logger.getInstance(MethodHandles.lookup().lookupClass()).assertTrue(
        attachedToProcessHandler === processHandler,
        "Unexpected attempt to attach to a different process handler ($processHandler). " +
          "Previously attached to process handler: $attachedToProcessHandler"
      )
    }
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    delegate.print(text, contentType)
  }

  override fun clear() {
    delegate.clear()
  }

  override fun scrollTo(offset: Int) {
    delegate.scrollTo(offset)
  }

  override fun setOutputPaused(value: Boolean) {
    delegate.setOutputPaused(value)
  }

  override fun isOutputPaused(): Boolean {
    return delegate.isOutputPaused
  }

  override fun hasDeferredOutput(): Boolean {
    return delegate.hasDeferredOutput()
  }

  override fun performWhenNoDeferredOutput(runnable: Runnable) {
    delegate.performWhenNoDeferredOutput(runnable)
  }

  override fun setHelpId(helpId: String) {
    delegate.setHelpId(helpId)
  }

  override fun addMessageFilter(filter: Filter) {
    delegate.addMessageFilter(filter)
  }

  override fun printHyperlink(text: String, info: HyperlinkInfo?) {
    delegate.printHyperlink(text, info)
  }

  override fun canPause(): Boolean {
    return delegate.canPause()
  }

  override fun createConsoleActions(): Array<AnAction> {
    return delegate.createConsoleActions()
  }

  override fun allowHeavyFilters() {
    delegate.allowHeavyFilters()
  }

  override fun getPreferredFocusableComponent(): JComponent? {
    return delegate.preferredFocusableComponent
  }
}
