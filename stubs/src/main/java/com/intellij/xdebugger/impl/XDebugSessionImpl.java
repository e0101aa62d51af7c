// Stand-in for the host IDE's debug session; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValueMarkers;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A paused session; it becomes the project's current one when its process is set, and its scope ends when it stops. */
public class XDebugSessionImpl implements XDebugSession {
  private final Project project;
  private XDebugProcess debugProcess;
  private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
  private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

  public XDebugSessionImpl(Project project) {
    this.project = project;
  }

  public void init(XDebugProcess process) {
    debugProcess = process;
    XDebuggerManager.getInstance(project).setCurrentSession(this);
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public XDebugProcess getDebugProcess() {
    return debugProcess;
  }

  @Override
  public XSourcePosition getCurrentPosition() {
    // Always null here; the host's session gives the position of the current frame while paused.
    return null;
  }

  public XValueMarkers<?, ?> getValueMarkers() {
    // Always null here; the host's session creates markers when its debug process provides a
    // marker provider.
    return null;
  }

  public CoroutineScope getCoroutineScope() {
    return coroutineScope;
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener) {
    listeners.add(listener);
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @Override
  public void resume() {
    debugProcess.resume();
    for (XDebugSessionListener listener : listeners) listener.sessionResumed();
  }

  @Override
  public void stop() {
    debugProcess.stop();
    for (XDebugSessionListener listener : listeners) listener.sessionStopped();
    CoroutineScopeKt.cancel(coroutineScope, null);
    XDebuggerManager manager = XDebuggerManager.getInstance(project);
    if (manager.getCurrentSession() == this) manager.setCurrentSession(null);
  }
}
