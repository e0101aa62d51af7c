// Stand-in for the host IDE's prioritized debugger task; holds only what this project calls.
package com.intellij.debugger.impl;

public interface PrioritizedTask {
  enum Priority {
    LOW, NORMAL, HIGH
  }
}
