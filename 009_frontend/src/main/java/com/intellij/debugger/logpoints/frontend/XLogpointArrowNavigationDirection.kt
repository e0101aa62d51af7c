/*
 * Gives the direction of arrow navigation: into the logpoint editor or out of it.
 */
package com.intellij.debugger.logpoints.frontend

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class XLogpointArrowNavigationDirection {
  TO_LOGPOINT_EDITOR, FROM_LOGPOINT_EDITOR
}
