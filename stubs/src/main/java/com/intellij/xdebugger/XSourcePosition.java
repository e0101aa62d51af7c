// Stand-in for the host IDE's position in source code; holds only what this project calls.
package com.intellij.xdebugger;

public interface XSourcePosition {
}
