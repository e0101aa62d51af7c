/*
 * Adapts a BaseProcessHandler so that it can be handed out in its place. Process control, waiting,
 * I/O, user data and text output are forwarded to the delegate. Listener registration, the
 * captured-event channel and processed-event reporting go through a
 * DebuggerProcessHandlerWrapperState built from this wrapper and the delegate. The superclass is
 * constructed from the delegate's process, command line and charset, and its own watcher is
 * detached. User data lives in the delegate, so keys put through the wrapper are visible on the
 * delegate and the other way round.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.keyFMap.KeyFMap
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.channels.ReceiveChannel
import org.jetbrains.annotations.TestOnly

internal class BaseDebuggerProcessHandlerWrapper(private val delegate: BaseProcessHandler<*>) : BaseProcessHandler<Process>(
  delegate.process,
  delegate.commandLine,
  delegate.charset
), DebuggerProcessHandlerWrapper {
  /**
   * Returns the wrapper itself, so callers get a handler whose listeners are managed by state
   * rather than by the delegate.
   */
  override val processHandler: ProcessHandler = this

  /**
   * Listener registration, the events channel and processed-event notification all go to this one
   * object.
   */
  private val state = DebuggerProcessHandlerWrapperState(this, delegate)
  override val events: ReceiveChannel<CapturedProcessEvent>
    get() = state.events

  override fun notifyProcessedEvent(event: CapturedProcessEvent, navigationString: String?) = state.notifyProcessedEvent(event, navigationString)

  /**
   * This is a separate nullable copy of delegate. While the superclass constructor runs, neither
   * field is assigned yet, so an executeTask call from there reads null and falls back to the
   * shared executor.
   */
  private var initializedDelegate: BaseProcessHandler<*>? = delegate

  init {
    // the delegate waits for the process itself
    myWaitFor.detach()
  }

  override fun getCommandLine() = delegate.commandLine

  override fun getCommandLineForLog() = delegate.commandLineForLog
  override fun getCharset() = delegate.charset

  override fun getNativePid(): CompletableFuture<Long>? = delegate.nativePid

  @TestOnly
  override fun getUserDataString(): String? = delegate.getUserDataString()

  override fun copyUserDataTo(other: UserDataHolderBase) = delegate.copyUserDataTo(other)

  override fun <T> getUserData(key: Key<T?>): T? = delegate.getUserData(key)

  override fun <T> replace(key: Key<T?>, oldValue: T?, newValue: T?): Boolean = delegate.replace(key, oldValue, newValue)

  override fun <T> putUserDataIfAbsent(key: Key<T?>, value: T & Any): T & Any = delegate.putUserDataIfAbsent(key, value)

  override fun getUserMap(): KeyFMap = delegate.getUserMap()

  override fun <T> putUserData(key: Key<T?>, value: T?) = delegate.putUserData(key, value)

  override fun <T> getCopyableUserData(key: Key<T?>): T? = delegate.getCopyableUserData(key)

  override fun <T> putCopyableUserData(key: Key<T?>, value: T?) = delegate.putCopyableUserData(key, value)

  override fun copyCopyableDataTo(clone: UserDataHolderBase) = delegate.copyCopyableDataTo(clone)

  override fun isCopyableDataEqual(other: UserDataHolderBase): Boolean = delegate.isCopyableDataEqual(other)

  override fun isUserDataEmpty(): Boolean = delegate.isUserDataEmpty

  override fun isStartNotified(): Boolean = delegate.isStartNotified()

  override fun startNotify() = delegate.startNotify()

  override fun isSilentlyDestroyOnClose(): Boolean = delegate.isSilentlyDestroyOnClose()

  /**
   * Both the Impl hooks and the public methods call the delegate's public destroyProcess and
   * detachProcess, so termination follows the delegate's own path.
   */
  override fun destroyProcessImpl() = delegate.destroyProcess()

  override fun detachProcessImpl() = delegate.detachProcess()

  override fun detachIsDefault(): Boolean = delegate.detachIsDefault()

  override fun getProcessInput(): OutputStream = delegate.processInput

  /**
   * Answered by the delegate, since this handler's own watcher is detached.
   */
  override fun waitFor(): Boolean = delegate.waitFor()

  override fun waitFor(timeoutInMilliseconds: Long): Boolean = delegate.waitFor(timeoutInMilliseconds)

  override fun destroyProcess() = delegate.destroyProcess()

  override fun detachProcess() = delegate.detachProcess()

  override fun isProcessTerminated(): Boolean = delegate.isProcessTerminated

  override fun isProcessTerminating(): Boolean = delegate.isProcessTerminating

  override fun getExitCode(): Int? = delegate.exitCode

  override fun addProcessListener(listener: ProcessListener) = state.addProcessListener(listener)

  override fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) = state.addProcessListener(listener, parentDisposable)

  override fun removeProcessListener(listener: ProcessListener) = state.removeProcessListener(listener)

  /**
   * Text is pushed into the delegate rather than dispatched to listeners registered here through
   * state.
   */
  override fun notifyTextAvailable(text: String, outputType: Key<*>) = delegate.notifyTextAvailable(text, outputType)

  override fun executeTask(task: Runnable): Future<*> = initializedDelegate?.executeTask(task) ?: ProcessIOExecutorService.INSTANCE.submit(task)

  override fun toString(): String = delegate.toString()
}
