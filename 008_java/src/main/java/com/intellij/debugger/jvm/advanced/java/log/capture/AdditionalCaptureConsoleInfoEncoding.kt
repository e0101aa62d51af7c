/*
 * Builds and parses the single-line marker that carries a numeric navigation id through console
 * output. A reader of that text can recover the id and any text printed before it.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.Logger

/**
 * Encodes a navigation id into console text as [MARKER_PREFIX] + id + [MARKER_SUFFIX].
 * Any text before the last [MARKER_PREFIX] is returned as the user prefix when decoding.
 */
internal object AdditionalCaptureConsoleInfoEncoding {
  private val LOG = Logger.getInstance(AdditionalCaptureConsoleInfoEncoding::class.java)

  private const val MARKER_PREFIX = "##"
  private const val MARKER_SUFFIX = "##ij-debugger-navigation#\n"

  fun encodeNavigationId(navigationInfoId: Long): String = MARKER_PREFIX + navigationInfoId + MARKER_SUFFIX

  fun isEncodedMarker(text: String): Boolean = text.endsWith(MARKER_SUFFIX)

  data class DecodedNavigationId(val id: Long, val userPrefix: String?)

  /**
   * Returns null when no prefix marker is found or the text after the last one is not a Long. For
   * example, "abc##42##ij-debugger-navigation#\n" becomes id 42 with userPrefix "abc".
   */
  fun decodeNavigationId(markerText: String): DecodedNavigationId? {
    // removeSuffix leaves text without the suffix unchanged, so such text is still searched for a
    // prefix marker.
    val body = markerText.removeSuffix(MARKER_SUFFIX)
    val index = body.lastIndexOf(MARKER_PREFIX)
    if (index == -1) return null

    val numberString = body.substring(index + MARKER_PREFIX.length)
    val parsed = numberString.toLongOrNull()
    if (parsed == null) {
      LOG.warn("Unexpected navigation marker body: '$body'")
      return null
    }

    val userPrefixRaw = body.substring(0, index)
    // An empty prefix is reported as null, so "##7" plus the suffix yields userPrefix == null.
    val userPrefix = userPrefixRaw.ifEmpty { null }

    return DecodedNavigationId(id = parsed, userPrefix = userPrefix)
  }
}
