// Stand-in for the host IDE's instrumentation hit requestor; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.debugger.requests.Requestor

interface InstrumentedTechnicalBreakpointHit {
  val originalRequestor: Requestor
}
