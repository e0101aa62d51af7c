// Stand-in for the host IDE's execution result; holds only what this project calls.
package com.intellij.execution;

public interface ExecutionResult {
}
