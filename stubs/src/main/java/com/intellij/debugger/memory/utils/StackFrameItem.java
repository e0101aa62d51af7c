// Stand-in for the host IDE's captured stack frame; holds only what this project calls.
package com.intellij.debugger.memory.utils;

public class StackFrameItem {
  private final String myPath;
  private final String myMethodName;
  private final int myLineNumber;

  public StackFrameItem(String path, String methodName, int lineNumber) {
    myPath = path;
    myMethodName = methodName;
    myLineNumber = lineNumber;
  }

  /** The class name. */
  public String path() {
    return myPath;
  }

  public String method() {
    return myMethodName;
  }

  /** The 1-based line. */
  public int line() {
    return myLineNumber;
  }

  @Override
  public String toString() {
    return myPath + "." + myMethodName + ":" + myLineNumber;
  }
}
