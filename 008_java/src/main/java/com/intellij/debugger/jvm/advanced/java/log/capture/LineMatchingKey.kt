package com.intellij.debugger.jvm.advanced.java.log.capture

/**
 * Key matching a log line by its text and output kind.
 *
 * @property line The line content (trailing line terminators are trimmed when created via [create]).
 * @property outputKind The output kind of the line.
 */
internal data class LineMatchingKey(
  val line: String,
  val outputKind: OutputKind,
) {
  companion object {
    fun create(line: String, outputKind: OutputKind): LineMatchingKey {
      // Only trailing '\n' and '\r' are trimmed, so "a\r\n" and "a" give equal keys.
      return LineMatchingKey(line.trimEnd('\n', '\r'), outputKind)
    }
  }
}
