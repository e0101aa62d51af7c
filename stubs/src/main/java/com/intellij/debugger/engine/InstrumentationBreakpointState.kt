// Stand-in for the host IDE's instrumentation breakpoint state; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.requests.RequestManager

interface InstrumentationBreakpointState {
  val instrumentationId: Int
  var isInstrumentationModeEnabled: Boolean

  fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean)
}
