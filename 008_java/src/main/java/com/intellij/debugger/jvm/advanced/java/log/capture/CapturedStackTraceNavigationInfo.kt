/*
 * Navigation target backed by a captured stack trace, where the output kind is supplied by the
 * creator rather than fixed.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.jvm.advanced.java.OfflineStack

/**
 * [stackTrace] must have at least one frame.
 */
internal data class CapturedStackTraceNavigationInfo(
  val stackTrace: OfflineStack,
  override val outputKind: OutputKind,
) : NavigationInfo {
  init {
    require(stackTrace.isNotEmpty()) { "must have at least one frame" }
  }
}
