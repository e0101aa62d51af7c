package com.intellij.debugger.logpoints.frontend

/**
 * Why a logpoint prompt went away, as recorded in the usage statistics.
 */
internal enum class XLogpointRemovalSource {
  UNDO, ESCAPE_ON_FRESH, OTHER
}
