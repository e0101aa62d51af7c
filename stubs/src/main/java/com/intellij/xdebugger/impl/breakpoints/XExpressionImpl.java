// Stand-in for the host IDE's debugger expression; holds only what this project calls.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.lang.Language;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;

import java.util.Objects;

public class XExpressionImpl implements XExpression {
  public static final XExpression EMPTY_EXPRESSION = fromText("", EvaluationMode.EXPRESSION);
  private final String myExpression;
  private final Language myLanguage;
  private final String myCustomInfo;
  private final EvaluationMode myMode;

  public XExpressionImpl(String expression, Language language, String customInfo, EvaluationMode mode) {
    myExpression = expression;
    myLanguage = language;
    myCustomInfo = customInfo;
    myMode = mode;
  }

  public static XExpressionImpl fromText(String text) {
    return fromText(text, EvaluationMode.EXPRESSION);
  }

  public static XExpressionImpl fromText(String text, EvaluationMode mode) {
    return text == null ? null : new XExpressionImpl(text, null, null, mode);
  }

  @Override
  public String getExpression() {
    return myExpression;
  }

  @Override
  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public String getCustomInfo() {
    return myCustomInfo;
  }

  @Override
  public EvaluationMode getMode() {
    return myMode;
  }

  @Override
  public boolean equals(Object o) {
    // Custom info is left out of this comparison, while the real class compares it too.
    return o instanceof XExpressionImpl && myExpression.equals(((XExpressionImpl)o).myExpression)
           && Objects.equals(myLanguage, ((XExpressionImpl)o).myLanguage) && myMode == ((XExpressionImpl)o).myMode;
  }

  @Override
  public int hashCode() {
    return myExpression.hashCode();
  }

  @Override
  public String toString() {
    return myExpression;
  }
}
