// Stand-in for the host IDE's evaluation exception kinds; holds only what this project calls.
package com.intellij.debugger.engine;

public enum ClientEvaluationExceptionType {
  USER_EXCEPTION, MISCOMPILED_EXCEPTION
}
