// Stand-in for the host IDE's class-prepare requestor; holds only what this project calls.
package com.intellij.debugger.requests;

import com.intellij.debugger.engine.DebugProcess;
import com.sun.jdi.ReferenceType;

public interface ClassPrepareRequestor extends Requestor {
  void processClassPrepare(DebugProcess debuggerProcess, ReferenceType referenceType);
}
