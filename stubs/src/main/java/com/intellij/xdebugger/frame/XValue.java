// Stand-in for the host IDE's debugger value; holds only what this project calls.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
}
