// Stand-in for the host IDE's marked debugger values; holds only what this project calls.
package com.intellij.xdebugger.frame;

public class XValueMarkers<V extends XValue, M> {
}
