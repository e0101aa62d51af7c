// Stand-in for the host IDE's evaluation exception helpers; holds only what this project calls.
package com.intellij.debugger.engine

import com.intellij.openapi.util.Key
import com.sun.jdi.ObjectReference

/** The callback run when an instrumented condition is hit, kept in the debug process's user data. */
@JvmField
val INSTRUMENTATION_CONDITION_HIT_CALLBACK: Key<Any> = Key.create("INSTRUMENTATION_CONDITION_HIT_CALLBACK")

/** Errors of the JVM and of the fragment's own linkage mean miscompiled code; anything else was thrown by user code. */
fun extractTypeFromClientException(exception: ObjectReference, isKotlin: Boolean): ClientEvaluationExceptionType {
  var type: com.sun.jdi.ClassType? = exception.referenceType() as? com.sun.jdi.ClassType
  while (type != null) {
    if (type.name() == "java.lang.LinkageError" || type.name() == "java.lang.VirtualMachineError") {
      return ClientEvaluationExceptionType.MISCOMPILED_EXCEPTION
    }
    type = type.superclass()
  }
  return ClientEvaluationExceptionType.USER_EXCEPTION
}
