/*
 * Signals the start and end of loading collection rows into a grid.
 */
package com.intellij.debugger.collections.visualizer.core

internal interface DebuggerCollectionGridLoaderTracker {
  fun loadingStarted()

  fun loadingFinished()
}
