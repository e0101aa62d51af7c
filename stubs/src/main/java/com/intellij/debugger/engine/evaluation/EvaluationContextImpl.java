// Stand-in for the host IDE's evaluation context; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.openapi.util.ThrowableComputable;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

/** Evaluates on the context's thread, in the class loader of its frame's class. */
public class EvaluationContextImpl implements EvaluationContext {
  private final SuspendContextImpl mySuspendContext;
  private final StackFrameProxyImpl myFrameProxy;

  public EvaluationContextImpl(SuspendContextImpl suspendContext, StackFrameProxyImpl frameProxy) {
    mySuspendContext = suspendContext;
    myFrameProxy = frameProxy;
  }

  @Override
  public DebugProcessImpl getDebugProcess() {
    return mySuspendContext.getDebugProcess();
  }

  @Override
  public SuspendContextImpl getSuspendContext() {
    return mySuspendContext;
  }

  public StackFrameProxyImpl getFrameProxy() {
    return myFrameProxy;
  }

  @Override
  public ClassLoaderReference getClassLoader() {
    return myFrameProxy == null ? null : myFrameProxy.location().declaringType().classLoader();
  }

  /** Computes a value and keeps it from being garbage collected in the debuggee. */
  public <T extends Value> T computeAndKeep(ThrowableComputable<T, EvaluateException> computable) throws EvaluateException {
    T value = computable.compute();
    if (value instanceof ObjectReference) ((ObjectReference)value).disableCollection();
    return value;
  }
}
