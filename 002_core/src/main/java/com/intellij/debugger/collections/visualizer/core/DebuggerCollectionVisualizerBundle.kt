/*
 * Loads localized strings for the collection visualizer from the
 * messages.DebuggerCollectionVisualizerBundle resource bundle through DynamicBundle, and fills
 * each message with the given parameters.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object DebuggerCollectionVisualizerBundle {
  private const val BUNDLE = "messages.DebuggerCollectionVisualizerBundle"
  private val bundle = DynamicBundle(DebuggerCollectionVisualizerBundle::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return bundle.getMessage(key, *params)
  }
}
