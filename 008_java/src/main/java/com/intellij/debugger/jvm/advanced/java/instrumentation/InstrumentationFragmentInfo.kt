/*
 * Names a compiled fragment's class, entry method, method descriptor and parameter names.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

data class InstrumentationFragmentInfo(
  val className: String,
  val entryMethodName: String,
  val methodDescriptor: String,
  val parameterNames: List<String>,
)
