/*
 * A flow collector that appends each emitted collection element to a caller-owned list, in
 * emission order.
 */
package com.intellij.debugger.collections.visualizer.core

import kotlinx.coroutines.flow.FlowCollector

internal class ElementCollector(
  private val elements: MutableList<CollectionElement>,
) : FlowCollector<CollectionElement> {

  override suspend fun emit(value: CollectionElement) {
    elements.add(value)
  }
}
