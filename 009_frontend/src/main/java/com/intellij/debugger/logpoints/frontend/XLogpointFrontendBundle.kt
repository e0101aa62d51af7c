/*
 * Looks up localized texts for the logpoint frontend. The resource bundle is loaded once, on first
 * use, and each message fills its placeholders through MessageFormat.
 */
package com.intellij.debugger.logpoints.frontend

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.XLogpointFrontendBundle"

internal object XLogpointFrontendBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    MessageFormat.format(bundle.getString(key), *params)
}
