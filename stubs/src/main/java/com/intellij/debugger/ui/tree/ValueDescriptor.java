// Stand-in for the host IDE's descriptor of a debugger value; holds only what this project calls.
package com.intellij.debugger.ui.tree;

import com.sun.jdi.Value;

public interface ValueDescriptor {
  Value getValue();

  boolean isArray();
}
