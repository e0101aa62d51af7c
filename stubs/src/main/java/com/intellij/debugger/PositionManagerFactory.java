// Stand-in for the host IDE's position manager factory extension; holds only what this project calls.
package com.intellij.debugger;

import com.intellij.debugger.engine.DebugProcess;

public abstract class PositionManagerFactory {
  public abstract PositionManager createPositionManager(DebugProcess process);
}
