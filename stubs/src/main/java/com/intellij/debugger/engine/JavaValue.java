// Stand-in for the host IDE's debugger value of a JVM value; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl;
import com.intellij.xdebugger.frame.XValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

public class JavaValue extends XValue {
  private final ValueDescriptorImpl descriptor;
  private final EvaluationContextImpl evaluationContext;

  protected JavaValue(ValueDescriptorImpl descriptor, EvaluationContextImpl evaluationContext) {
    this.descriptor = descriptor;
    this.evaluationContext = evaluationContext;
  }

  public static JavaValue create(ValueDescriptorImpl descriptor, EvaluationContextImpl evaluationContext) {
    return new JavaValue(descriptor, evaluationContext);
  }

  public String getName() {
    return descriptor.getName();
  }

  public ValueDescriptorImpl getDescriptor() {
    return descriptor;
  }

  public EvaluationContextImpl getEvaluationContext() {
    return evaluationContext;
  }

  /** The value as the debugger tree prints it. */
  @Override
  public String toString() {
    Value value = descriptor.getValue();
    if (value instanceof StringReference s) return "\"" + s.value() + "\"";
    if (value instanceof ObjectReference ref) return ref.referenceType().name() + "@" + ref.uniqueID();
    return String.valueOf(value);
  }
}
