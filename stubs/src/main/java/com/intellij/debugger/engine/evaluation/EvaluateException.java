// Stand-in for the host IDE's evaluation exception; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

public class EvaluateException extends Exception {
  public EvaluateException(String message) {
    super(message);
  }

  public EvaluateException(String message, Throwable cause) {
    super(message, cause);
  }
}
