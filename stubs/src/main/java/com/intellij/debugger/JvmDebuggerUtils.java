// Stand-in for the host IDE's JVM debugger utilities; holds only what this project calls.
package com.intellij.debugger;

import com.intellij.openapi.util.registry.Registry;

public final class JvmDebuggerUtils {
  private JvmDebuggerUtils() { }

  public static boolean isBreakpointInstrumentationSwitchedOn() {
    return Registry.is("debugger.breakpoint.instrumentation", true);
  }
}
