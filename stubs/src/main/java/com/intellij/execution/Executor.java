// Stand-in for the host IDE's executor; holds only what this project calls.
package com.intellij.execution;

public abstract class Executor {
  public abstract String getId();
}
