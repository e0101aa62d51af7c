/*
 * Fixed size values shared by the logpoint prompt inlay.
 */
package com.intellij.debugger.logpoints.frontend

internal object XLogpointUiConstants {
  const val INLAY_WIDTH = 500
  const val HOST_GUTTER_OFFSET = 12
}
