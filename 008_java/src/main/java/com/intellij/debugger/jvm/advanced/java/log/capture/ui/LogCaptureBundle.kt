/*
 * Serves localized strings from the LogCaptureBundle resource bundle, filling in the given
 * parameters when each message is formatted.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object LogCaptureBundle {
  private const val BUNDLE = "messages.LogCaptureBundle"
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    bundle.getMessage(key, *params)

  private val bundle = DynamicBundle(LogCaptureBundle::class.java, BUNDLE)
}
