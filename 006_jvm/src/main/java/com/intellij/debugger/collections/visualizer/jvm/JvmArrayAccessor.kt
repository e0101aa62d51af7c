/*
 * Gives the collection accessor API direct access to a JVM array through JDI's ArrayReference,
 * with no method invocation in the target VM. Each method casts its argument to ArrayReference, so
 * callers must pass an array. The fields converter defaults to a BaseFieldsConverter built on the
 * same context.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.sun.jdi.ArrayReference
import com.sun.jdi.ObjectReference
import com.sun.jdi.Value
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class JvmArrayAccessor(
  context: EvaluationContextImpl,
  descriptor: ValueDescriptorImpl,
  fieldsConverter: FieldsConverter = BaseFieldsConverter(context)
) : JvmCollectionAccessor(context, descriptor, fieldsConverter) {

  override fun size(value: ObjectReference): Long {
    return (value as ArrayReference).length().toLong()
  }

  override fun elementAt(value: ObjectReference, elementIdx: Int): Value? {
    return (value as ArrayReference).getValue(elementIdx)
  }

  override fun subCollection(value: ObjectReference, startIndex: Int, amount: Int): Flow<Value> {
    // getValues takes a start and a count; for example, 10 and 5 read indices 10 to 14, and JDI
    // throws if the range passes the length.
    return (value as ArrayReference).getValues(startIndex, amount).asFlow()
  }
}
