// Stand-in for the host IDE's suspend context; holds only what this project calls.
package com.intellij.debugger.engine;

public interface SuspendContext {
  int getSuspendPolicy();
}
