// Stand-in for the host IDE's debug executor; holds only what this project calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultDebugExecutor extends Executor {
  @Override
  public String getId() {
    return "Debug";
  }
}
