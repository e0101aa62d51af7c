// Stand-in for the host IDE's process handler; holds only what this project calls.
package com.intellij.execution.process;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Passes its text and lifecycle to its listeners; subclasses destroy or detach the process. */
public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myWaitSemaphore = new CountDownLatch(1);
  private volatile boolean myStartNotified;
  private volatile boolean myTerminating;
  private volatile Integer myExitCode;

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  public void addProcessListener(ProcessListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public void removeProcessListener(ProcessListener listener) {
    myListeners.remove(listener);
  }

  public void notifyTextAvailable(String text, Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) listener.onTextAvailable(event, outputType);
  }

  public void startNotify() {
    if (myStartNotified) return;
    myStartNotified = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) listener.startNotified(event);
  }

  public boolean isStartNotified() {
    return myStartNotified;
  }

  public void destroyProcess() {
    // Each call runs destroyProcessImpl again, even while the process is already terminating;
    // IntelliJ destroys only on the first move out of the running state.
    notifyWillTerminate(true);
    destroyProcessImpl();
  }

  public void detachProcess() {
    notifyWillTerminate(false);
    detachProcessImpl();
  }

  private void notifyWillTerminate(boolean willBeDestroyed) {
    if (myTerminating || isProcessTerminated()) return;
    myTerminating = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) listener.processWillTerminate(event, willBeDestroyed);
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  public abstract OutputStream getProcessInput();

  protected void notifyProcessTerminated(int exitCode) {
    // Termination is reported at once, whether or not startNotify has run, and with no
    // processWillTerminate event unless a destroy or detach sent one. IntelliJ holds the
    // termination until start is notified and sends processWillTerminate first.
    if (isProcessTerminated()) return;
    myExitCode = exitCode;
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : myListeners) listener.processTerminated(event);
    myWaitSemaphore.countDown();
  }

  protected void notifyProcessDetached() {
    notifyProcessTerminated(0);
  }

  public boolean waitFor() {
    try {
      myWaitSemaphore.await();
      return true;
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myWaitSemaphore.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  public boolean isProcessTerminated() {
    return myExitCode != null;
  }

  public boolean isProcessTerminating() {
    return myTerminating && !isProcessTerminated();
  }

  public Integer getExitCode() {
    return myExitCode;
  }

  public boolean isSilentlyDestroyOnClose() {
    return false;
  }

  public CompletableFuture<Long> getNativePid() {
    return null;
  }
}
