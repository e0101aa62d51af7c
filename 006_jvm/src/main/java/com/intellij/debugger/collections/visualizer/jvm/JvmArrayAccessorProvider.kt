/*
 * Selects the array accessor only for debugger values that are non-empty JVM arrays, and builds a
 * JvmArrayAccessor for them.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.sun.jdi.ArrayReference

class JvmArrayAccessorProvider : JvmCollectionAccessorProvider() {
  override fun isAcceptableType(evaluationContext: EvaluationContextImpl, descriptor: ValueDescriptorImpl): Boolean {
    if (!descriptor.isArray) {
      return false
    }
    // A null or non-array value yields false. The inner return exits the method, so an array of
    // length 0 also gives false.
    return (descriptor.value as? ArrayReference)?.length()?.let {
      return it > 0
    } ?: false
  }

  override fun createModelAccessor(
    context: EvaluationContextImpl,
    descriptor: ValueDescriptorImpl
  ): XCollectionAccessor = JvmArrayAccessor(context, descriptor)
}
