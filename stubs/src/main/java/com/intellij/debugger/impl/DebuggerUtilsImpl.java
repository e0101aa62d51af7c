// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.requests.Requestor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

import java.util.List;

public final class DebuggerUtilsImpl {
  private static final Logger LOG = Logger.getInstance(DebuggerUtilsImpl.class);

  private DebuggerUtilsImpl() {
  }

  /**
   * Invokes the method of the object's class with this name and JVM signature in the suspended
   * thread of the context, letting no other debuggee thread run. A returned object is kept from
   * the debuggee's garbage collector.
   */
  public static Value invokeObjectMethod(EvaluationContextImpl evaluationContext,
                                         ObjectReference obj,
                                         String name,
                                         String signature,
                                         List<? extends Value> args) throws EvaluateException {
    Method method = obj.referenceType() instanceof ClassType type ? type.concreteMethodByName(name, signature) : null;
    if (method == null) {
      throw new EvaluateException("No method " + name + signature + " in " + obj.referenceType().name());
    }
    try {
      Value result = obj.invokeMethod(evaluationContext.getSuspendContext().getThread().getThreadReference(), method, args,
                                      ObjectReference.INVOKE_SINGLE_THREADED);
      if (result instanceof ObjectReference ref) {
        ref.disableCollection();
      }
      return result;
    }
    catch (Exception e) {
      throw new EvaluateException("Method " + name + " failed: " + e, e);
    }
  }

  public static void logError(String message, Throwable t) {
    LOG.error(message, t);
  }

  /** No one is there to ask, so the debugger pauses, as the dialog's default does. */
  public static boolean askAboutPauseOnException(Project project, String breakpointName, String message, String title) {
    LOG.warn(title + ": " + breakpointName + ": " + message);
    return true;
  }

  public static String getRequestorStringForUser(Requestor requestor) {
    return String.valueOf(requestor);
  }
}
