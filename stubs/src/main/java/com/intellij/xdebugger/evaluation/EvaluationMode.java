// Stand-in for the host IDE's evaluation mode; holds only what this project calls.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode {
  EXPRESSION, CODE_FRAGMENT
}
