// Stand-in for the host IDE's code fragment kind; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

public enum CodeFragmentKind {
  EXPRESSION, CODE_BLOCK
}
