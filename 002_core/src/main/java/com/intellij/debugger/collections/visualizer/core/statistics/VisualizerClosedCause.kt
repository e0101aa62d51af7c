/*
 * Tells whether a logged visualizer close was MANUAL or AUTO.
 */
package com.intellij.debugger.collections.visualizer.core.statistics

enum class VisualizerClosedCause {
  MANUAL, AUTO
}
