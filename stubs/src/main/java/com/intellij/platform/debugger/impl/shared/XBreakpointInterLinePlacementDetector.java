// Stand-in for the host IDE's inter-line placement extension point; holds only what this project calls.
package com.intellij.platform.debugger.impl.shared;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy;

public abstract class XBreakpointInterLinePlacementDetector {
  public static final ExtensionPointName<XBreakpointInterLinePlacementDetector> EP_NAME =
    ExtensionPointName.create("com.intellij.xdebugger.breakpointInterLinePlacementDetector");

  public abstract boolean shouldBePlacedBetweenLines(XBreakpointProxy breakpoint);
}
