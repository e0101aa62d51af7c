/*
 * Accepts class instances whose type implements java.util.List, directly or through a supertype,
 * and whose size is above zero as read in the debuggee. It reads them with a
 * DefaultJvmCollectionAccessor built from the list's own size, get, subList and toArray.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.sun.jdi.ClassType
import com.sun.jdi.ObjectReference

/**
 * Reads a non-empty java.util.List through its own size, get, subList and toArray.
 */
class JvmListAccessorProvider : JvmCollectionAccessorProvider() {
  override fun isAcceptableType(evaluationContext: EvaluationContextImpl, descriptor: ValueDescriptorImpl): Boolean {
    val value = descriptor.value as? ObjectReference ?: return false
    // Arrays and values whose type is not a class have no ClassType here, so they are rejected.
    val type = value.referenceType() as? ClassType ?: return false
    if (type.allInterfaces().none { it.name() == "java.util.List" }) {
      return false
    }
    // Builds an accessor just to read the size in the debuggee; an unknown size counts as 0, so
    // empty lists and unknown sizes are both rejected.
    return (createModelAccessor(evaluationContext, descriptor).size(value) ?: 0) > 0
  }

  override fun createModelAccessor(
    context: EvaluationContextImpl,
    descriptor: ValueDescriptorImpl
  ): DefaultJvmCollectionAccessor = DefaultJvmCollectionAccessor(
    descriptor,
    context,
    DebuggerExpression("size", "()I"),
    DebuggerExpression("get", "(I)Ljava/lang/Object;"),
    DebuggerExpression("subList", "(II)Ljava/util/List;"),
    DebuggerExpression.TO_ARRAY
  )
}
