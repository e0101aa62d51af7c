// Stand-in for the host IDE's stack frame; holds only what this project calls.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame {
  public XSourcePosition getSourcePosition() {
    return null;
  }

  public void customizePresentation(ColoredTextContainer component) {
    component.append(toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }
}
