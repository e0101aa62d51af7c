// Stand-in for the host IDE's provider of expression editors; holds only what this project calls.
package com.intellij.xdebugger.evaluation;

public abstract class XDebuggerEditorsProvider {
}
