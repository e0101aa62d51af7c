// Stand-in for the host IDE's breakpoint id; holds only what this project calls.
package com.intellij.platform.debugger.impl.rpc

data class XBreakpointId(val id: Long)
