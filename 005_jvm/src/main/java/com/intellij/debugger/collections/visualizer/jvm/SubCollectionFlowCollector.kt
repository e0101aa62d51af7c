package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.sun.jdi.Value
import kotlinx.coroutines.flow.FlowCollector

class SubCollectionFlowCollector(
  private val downstream: FlowCollector<CollectionElement>,
  private val startIndex: Int,
  private val base: JvmCollectionAccessor,
) : FlowCollector<IndexedValue<Value?>> {
  override suspend fun emit(value: IndexedValue<Value?>) {
    // subListIdx counts from zero within the sublist, e.g. startIndex 100 and subListIdx 3 give
    // index 103.
    val (subListIdx, element) = value
    // Fields are read before emitting, so downstream only ever receives complete elements.
    val fields = base.fields(element)
    // Index within the sublist is shifted to the position in the whole collection
    downstream.emit(CollectionElement(startIndex + subListIdx, fields))
  }
}
