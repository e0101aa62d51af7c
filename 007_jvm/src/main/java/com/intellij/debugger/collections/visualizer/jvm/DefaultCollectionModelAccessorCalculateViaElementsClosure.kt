package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.sun.jdi.ObjectReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine
import kotlinx.coroutines.flow.FlowCollector

// Emits the elements in [startIndex, startIndex + amount) by invoking the getter for each index.
internal class DefaultCollectionModelAccessorCalculateViaElementsClosure(
    private val startIndex: Int,
    private val amount: Int,
    private val accessor: DefaultCollectionModelAccessor,
    private val vm: VirtualMachine,
    private val value: ObjectReference,
) : suspend (FlowCollector<Value>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Value>) {
        // Half-open range; amount zero or less emits nothing, and startIndex + amount can overflow
        // Int.
        for (index in startIndex..<startIndex + amount) {
            // Each index is a separate target-VM invocation, so elements are fetched one by one in
            // index order.
            val result = accessor.evaluationContext.runInDmt {
                val arguments = listOf(vm.mirrorOf(index))
                DebuggerUtilsImpl.invokeObjectMethod(
                    accessor.evaluationContext,
                    value,
                    accessor.getter.methodName,
                    accessor.getter.signature,
                    arguments,
                )
            }
            // A null result from the getter throws a NullPointerException here, ending the flow.
            collector.emit(result!!)
        }
    }
}
