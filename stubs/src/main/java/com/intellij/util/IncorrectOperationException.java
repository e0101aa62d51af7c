// Stand-in for the host IDE's exception for a failed PSI change; holds only what this project calls.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException(String message) {
    super(message);
  }
}
