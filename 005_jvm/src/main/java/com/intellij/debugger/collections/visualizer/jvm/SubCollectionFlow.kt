/*
 * Turns a flow of indexed JDI values from part of a collection into collection elements by routing
 * each collect through a fresh collector.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.sun.jdi.Value
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubCollectionFlow(
  private val flow: Flow<IndexedValue<Value?>>,
  private val startIndex: Int,
  private val base: JvmCollectionAccessor,
) : Flow<CollectionElement> {
  override suspend fun collect(collector: FlowCollector<CollectionElement>) {
    // Indices are offset, so sublist index 2 with startIndex 10 is emitted as element 12.
    flow.collect(SubCollectionFlowCollector(collector, startIndex, base))
  }
}
