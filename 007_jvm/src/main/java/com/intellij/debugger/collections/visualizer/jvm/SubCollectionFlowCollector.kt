package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.sun.jdi.Value
import kotlinx.coroutines.flow.FlowCollector
import kotlin.collections.IndexedValue

class SubCollectionFlowCollector(
    val collector: FlowCollector<CollectionElement>,
    val startIndex: Int,
    val base: CollectionModelAccessorBase,
) : FlowCollector<IndexedValue<Value>> {
    override suspend fun emit(value: IndexedValue<Value>) {
        // The destructured name shadows the parameter, so from here on value is the element, not
        // the IndexedValue.
        val (subListIdx, value) = value
        // Sub-list positions start at 0; for startIndex 100, sub-list index 3 becomes element 103.
        val index = startIndex + subListIdx
        val fields = base.fields(value)
        val element = CollectionElement(index, fields)
        collector.emit(element)
    }
}
