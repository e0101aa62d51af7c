// Stand-in for the host IDE's technical breakpoint marker; holds only what this project calls.
package com.intellij.debugger.engine;

public interface InstrumentedTechnicalBreakpoint {
}
