// Stand-in for the host IDE's evaluation context; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.SuspendContext;
import com.sun.jdi.ClassLoaderReference;

public interface EvaluationContext {
  DebugProcess getDebugProcess();

  SuspendContext getSuspendContext();

  ClassLoaderReference getClassLoader() throws EvaluateException;
}
