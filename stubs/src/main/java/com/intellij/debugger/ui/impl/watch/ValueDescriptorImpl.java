// Stand-in for the host IDE's descriptor of a debugger value; holds only what this project calls.
package com.intellij.debugger.ui.impl.watch;

import com.intellij.debugger.ui.tree.ValueDescriptor;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.Value;

/**
 * A named JVM value as the debugger tree shows it.
 */
public class ValueDescriptorImpl implements ValueDescriptor {
  private final String name;
  private final Value value;

  public ValueDescriptorImpl(String name, Value value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  @Override
  public Value getValue() {
    return value;
  }

  @Override
  public boolean isArray() {
    return value instanceof ArrayReference;
  }
}
