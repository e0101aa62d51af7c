package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.impl.InterLineBreakpointHitArea

/**
 * Choices of the registry key xdebugger.logpoints.suggestion.area: how far from a line border the
 * gutter offers to add a logpoint. NONE keeps logpoints on but offers nothing in the gutter.
 */
internal enum class XLogpointSuggestionArea(val hitArea: InterLineBreakpointHitArea?) {
  NONE(null),
  SMALL(InterLineBreakpointHitArea(0.2f)),
  MEDIUM(InterLineBreakpointHitArea(0.35f)),
  LARGE(InterLineBreakpointHitArea(0.5f)),
}
