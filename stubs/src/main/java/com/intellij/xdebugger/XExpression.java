// Stand-in for the host IDE's debugger expression; holds only what this project calls.
package com.intellij.xdebugger;

import com.intellij.lang.Language;
import com.intellij.xdebugger.evaluation.EvaluationMode;

public interface XExpression {
  String getExpression();

  Language getLanguage();

  /** The imports of a Java expression. */
  String getCustomInfo();

  EvaluationMode getMode();
}
