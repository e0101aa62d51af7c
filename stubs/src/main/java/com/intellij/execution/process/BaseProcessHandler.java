// Stand-in for the host IDE's OS process handler; holds only what this project calls.
package com.intellij.execution.process;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Waits for its process on a pooled thread and reports the exit to the listeners. */
public abstract class BaseProcessHandler<T extends Process> extends ProcessHandler {
  protected final T myProcess;
  protected final String myCommandLine;
  protected final Charset myCharset;
  protected final ProcessWaitFor myWaitFor;

  public BaseProcessHandler(T process, String commandLine, Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset;
    myWaitFor = new ProcessWaitFor(process, this);
  }

  public T getProcess() {
    return myProcess;
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  public String getCommandLineForLog() {
    return myCommandLine;
  }

  public Charset getCharset() {
    return myCharset;
  }

  public Future<?> executeTask(Runnable task) {
    return ProcessIOExecutorService.INSTANCE.submit(task);
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
    myWaitFor.detach();
    notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  @Override
  public CompletableFuture<Long> getNativePid() {
    return CompletableFuture.completedFuture(myProcess.pid());
  }

  void onOsProcessTerminated(int exitCode) {
    notifyProcessTerminated(exitCode);
  }
}
