/*
 * Maps the one-byte type code in agent data to an entry, throwing on unknown codes.
 */
package com.intellij.debugger.jvm.advanced.java

enum class CaptureEventType(private val code: Byte) {
  STD_OUTPUT_CAPTURE_EVENT(0),
  LOGGING_BREAKPOINT_CAPTURE_EVENT(1);

  companion object {
    fun fromCode(code: Byte): CaptureEventType =
      entries.firstOrNull { it.code == code } ?: error("Unknown capture event type code: $code")
  }
}
