/*
 * Reads the size, single elements and index ranges of a collection living in the debugged JVM by
 * invoking methods on it, with each method's name and descriptor supplied as a DebuggerExpression.
 * Every call goes through DebuggerUtilsImpl.invokeObjectMethod with the shared evaluationContext.
 * An EvaluateException is logged and turned into null rather than propagated. A range is first
 * fetched with one sub-collection call followed by a to-array call. Only if either of those fails
 * does it fall back to calling the getter once per index inside a flow.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.engine.evaluation.EvaluateException
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.ui.tree.ValueDescriptor
import com.intellij.openapi.diagnostic.logger
import com.sun.jdi.ArrayReference
import com.sun.jdi.IntegerValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.Value
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.ApiStatus

/**
 * The expressions must match the casts below: size returns an int, the getter takes one int,
 * subCollection takes two ints and returns an object, and toArray returns an array.
 */
@ApiStatus.Experimental
class DefaultJvmCollectionAccessor(
  valueDescriptor: ValueDescriptor,
  evaluationContext: EvaluationContextImpl,
  val sizeExpression: DebuggerExpression,
  val getter: DebuggerExpression,
  val subCollectionExpression: DebuggerExpression,
  val toArrayExpression: DebuggerExpression
) : JvmCollectionAccessor(evaluationContext, valueDescriptor) {

  override fun size(value: ObjectReference): Long? {
    // The int result is widened to Long, and a failed call gives null instead of an exception.
    val size = try {
      DebuggerUtilsImpl.invokeObjectMethod(
        evaluationContext,
        value,
        sizeExpression.methodName,
        sizeExpression.signature,
        emptyList()
      ) as IntegerValue
    }
    catch (e: EvaluateException) {
      logger<JvmCollectionAccessor>().warn("Failed to evaluate collection size", e.cause)
      null
    }

    return size?.value()?.toLong()
  }

  override fun elementAt(value: ObjectReference, elementIdx: Int): Value? {
    // The index is mirrored into the target VM as an int so it can be passed as the getter's
    // argument.
    val args = listOf(value.virtualMachine().mirrorOf(elementIdx))
    return try {
      DebuggerUtilsImpl.invokeObjectMethod(
        evaluationContext,
        value,
        getter.methodName,
        getter.signature,
        args
      )
    }
    catch (e: EvaluateException) {
      logger<JvmCollectionAccessor>().warn("Failed to evaluate collection element at index $elementIdx", e.cause)
      null
    }
  }

  // Falls back to evaluating elements one by one if the sub-collection approach fails
  override fun subCollection(value: ObjectReference, startIndex: Int, amount: Int): Flow<Value?> {
    return calculateViaSubCollection(value, startIndex, amount) ?: calculateViaElements(value, startIndex, amount)
  }

  /**
   * Converts the range to [startIndex, startIndex + amount), e.g. start 10 and amount 5 give (10,
   * 15), the end being exclusive. A failed call yields null rather than partial results.
   */
  private fun calculateViaSubCollection(value: ObjectReference, startIndex: Int, amount: Int): Flow<Value>? {
    val args = listOf(
      value.virtualMachine().mirrorOf(startIndex),
      value.virtualMachine().mirrorOf(startIndex + amount)
    )

    val subCollectionRef = try {
      DebuggerUtilsImpl.invokeObjectMethod(
        evaluationContext,
        value,
        subCollectionExpression.methodName,
        subCollectionExpression.signature,
        args
      ) as ObjectReference
    }
    catch (e: EvaluateException) {
      logger<JvmCollectionAccessor>().warn("Failed to evaluate sub collection", e.cause)
      null
    }

    // A null here skips the toArray call and makes subCollection fall back to per-element
    // evaluation.
    val subCollection = subCollectionRef ?: return null

    val arrayRef = try {
      DebuggerUtilsImpl.invokeObjectMethod(
        evaluationContext,
        subCollection,
        toArrayExpression.methodName,
        toArrayExpression.signature,
        emptyList()
      ) as ArrayReference
    }
    catch (e: EvaluateException) {
      logger<JvmCollectionAccessor>().warn("Failed to evaluate sub collection to array", e.cause)
      null
    }

    val array = arrayRef ?: return null
    // The array's values are read from the mirror now, before the flow is collected.
    return array.values.asFlow()
  }

  private fun calculateViaElements(value: ObjectReference, startIndex: Int, amount: Int): Flow<Value?> {
    val vm = value.virtualMachine()
    // The flow is cold, so no getter calls happen until it is collected, and each collection
    // evaluates every index again.
    return flow {
      for (i in startIndex until startIndex + amount) {
        // Each call runs through evaluationContext.runInDmt. A failure at one index emits null for
        // that slot and iteration continues, so the flow yields exactly amount items; for example,
        // start 3 and amount 2 give indices 3 and 4.
        val element = evaluationContext.runInDmt {
          val args = listOf(vm.mirrorOf(i))
          try {
            DebuggerUtilsImpl.invokeObjectMethod(
              evaluationContext,
              value,
              getter.methodName,
              getter.signature,
              args
            )
          }
          catch (e: EvaluateException) {
            logger<JvmCollectionAccessor>().warn("Failed to evaluate collection element at index $i", e.cause)
            null
          }
        }

        emit(element)
      }
    }
  }
}
