package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.sun.jdi.Value
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.collections.IndexedValue

// Maps indexed sub-list values to collection elements whose index is shifted by startIndex.
class CollectionModelAccessorBaseSubCollectionLambdaInlinedMapClosure3x1(
    val flow: Flow<IndexedValue<Value>>,
    val startIndex: Int,
    val base: CollectionModelAccessorBase,
) : Flow<CollectionElement> {
    /**
     * Cold flow: nothing runs until collected, and each collection restarts the upstream flow and
     * remaps every element from scratch.
     */
    override suspend fun collect(collector: FlowCollector<CollectionElement>) {
        flow.collect(SubCollectionFlowCollector(collector, startIndex, base))
    }

}
