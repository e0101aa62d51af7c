package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame

/**
 * Resolved frames of a captured stack; equal frame lists give equal stacks.
 */
data class OfflineStack(val frames: List<OfflineStackFrame>) {
  fun isEmpty(): Boolean = frames.isEmpty()

  fun isNotEmpty(): Boolean = frames.isNotEmpty()
}
