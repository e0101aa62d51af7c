/*
 * Exposes a ProcessHandler under a separate handler object whose listener registration goes
 * through a shared state object. That state also supplies the channel of captured process events
 * and receives notices of processed events. Lifecycle, termination, user data, process input and
 * text notification are forwarded to the wrapped handler. Consumers read `events`, report each
 * handled event back through notifyProcessedEvent, and attach listeners through this wrapper.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.keyFMap.KeyFMap
import kotlinx.coroutines.channels.ReceiveChannel
import org.jetbrains.annotations.TestOnly
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

/**
 * Wraps a [ProcessHandler], routing listener management through [DebuggerProcessHandlerWrapperState]
 * and delegating everything else to the wrapped handler.
 */
internal class ProcessDebuggerProcessHandlerWrapper(private val delegate: ProcessHandler) : ProcessHandler(), DebuggerProcessHandlerWrapper {

    /**
     * Built with both the wrapper and the delegate. Events, processed-event notices and both
     * addProcessListener overloads all go through this single instance.
     */
    private val state = DebuggerProcessHandlerWrapperState(this, delegate)

    /**
     * Returns the wrapper itself rather than the delegate, so code that uses this property
     * registers listeners through the overridden methods below.
     */
    override val processHandler: ProcessHandler = this

    /**
     * Read from the state on each access; the wrapper keeps no channel of its own.
     */
    override val events: ReceiveChannel<CapturedProcessEvent>
        get() = state.events

    override fun notifyProcessedEvent(event: CapturedProcessEvent, navigationString: String?) {
        state.notifyProcessedEvent(event, navigationString)
    }

    /**
     * Listener management goes to the state here, as in the overloads below, instead of the
     * delegate or this class's base handler.
     */
    override fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
        state.addProcessListener(listener, parentDisposable)
    }

    // region Delegation
    override fun getNativePid(): CompletableFuture<Long>? = delegate.nativePid

    @TestOnly
    override fun getUserDataString(): String? = delegate.userDataString

    override fun copyUserDataTo(other: UserDataHolderBase) = delegate.copyUserDataTo(other)
    override fun <T> putUserData(key: Key<T>, value: T?) = delegate.putUserData(key, value)
    override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = delegate.replace(key, oldValue, newValue)
    override fun <T> putUserDataIfAbsent(key: Key<T>, value: T & Any): T & Any = delegate.putUserDataIfAbsent(key, value)
    override fun copyCopyableDataTo(clone: UserDataHolderBase) = delegate.copyCopyableDataTo(clone)
    override fun isCopyableDataEqual(other: UserDataHolderBase): Boolean = delegate.isCopyableDataEqual(other)

    override fun <T> getUserData(key: Key<T>): T? = delegate.getUserData(key)
    override fun getUserMap(): KeyFMap = delegate.userMap
    override fun <T> putCopyableUserData(key: Key<T>, value: T?) = delegate.putCopyableUserData(key, value)
    override fun <T> getCopyableUserData(key: Key<T>): T? = delegate.getCopyableUserData(key)
    override fun isUserDataEmpty(): Boolean = delegate.isUserDataEmpty
    override fun startNotify() = delegate.startNotify()
    /**
     * Forwards to the delegate's public destroyProcess, so the delegate runs its own full destroy
     * sequence.
     */
    override fun destroyProcessImpl() = delegate.destroyProcess()
    override fun detachProcessImpl() = delegate.detachProcess()
    override fun detachIsDefault(): Boolean = delegate.detachIsDefault()
    override fun waitFor(): Boolean = delegate.waitFor()
    override fun waitFor(timeoutInMilliseconds: Long): Boolean = delegate.waitFor(timeoutInMilliseconds)
    /**
     * Overridden directly as well, so destroying through the wrapper skips the base handler's own
     * destroy logic and goes straight to the delegate.
     */
    override fun destroyProcess() = delegate.destroyProcess()
    override fun detachProcess() = delegate.detachProcess()
    override fun isProcessTerminated(): Boolean = delegate.isProcessTerminated
    override fun isProcessTerminating(): Boolean = delegate.isProcessTerminating
    override fun getExitCode(): Int? = delegate.exitCode

    /**
     * The overload without a disposable also uses the state, so no listener lands in the base
     * handler's own list.
     */
    override fun addProcessListener(listener: ProcessListener) = state.addProcessListener(listener)
    override fun removeProcessListener(listener: ProcessListener) = state.removeProcessListener(listener)
    /**
     * Text is pushed into the delegate, not into this wrapper's base handler, so it follows the
     * delegate's notification path.
     */
    override fun notifyTextAvailable(text: String, outputType: Key<*>) = delegate.notifyTextAvailable(text, outputType)
    override fun getProcessInput(): OutputStream? = delegate.processInput
    override fun isStartNotified(): Boolean = delegate.isStartNotified
    override fun isSilentlyDestroyOnClose(): Boolean = delegate.isSilentlyDestroyOnClose
    /**
     * Returns the delegate's text, so logs show the wrapped handler rather than the wrapper.
     */
    override fun toString(): String = delegate.toString()

    // endregion
}
