// Stand-in for the host IDE's incorrect code fragment exception; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

public class IncorrectCodeFragmentException extends EvaluateException {
  public IncorrectCodeFragmentException(String message) {
    super(message);
  }
}
