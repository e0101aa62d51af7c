package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Only minutes, seconds and millis are shown, so times an hour apart print the same.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("mm:ss.SSS")
  .withZone(ZoneId.systemDefault())

internal fun formatTime(epochMillis: Long): String {
  return TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Blank lines and lines of kind OTHER are never highlighted.
 */
internal fun shouldHighlight(line: String, outputKind: OutputKind): Boolean {
  return outputKind != OutputKind.OTHER && !line.isBlank()
}

/**
 * Keeps a message on one log line: newlines become a literal \n, and ESC, which starts ANSI
 * sequences, becomes ^[.
 */
internal val String.escapedForLogs: String
  get() = this
    .replace("\n", "\\n")
    .replace("\u001B", "^[")
