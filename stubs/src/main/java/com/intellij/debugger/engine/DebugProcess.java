// Stand-in for the host IDE's debug process; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface DebugProcess extends UserDataHolder {
  Project getProject();

  void addDebugProcessListener(DebugProcessListener listener);

  void removeDebugProcessListener(DebugProcessListener listener);
}
