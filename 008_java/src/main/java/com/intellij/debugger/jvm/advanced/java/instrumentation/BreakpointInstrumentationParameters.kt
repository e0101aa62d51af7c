/*
 * Describes a breakpoint location and its fragment info, and flattens them into one ordered list
 * of strings.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

data class BreakpointInstrumentationParameters(
  val classFqn: String,
  val methodName: String,
  val line: Int,
  val info: InstrumentationFragmentInfo,
) {
  fun asStringList(): List<String> {
    // Dots become slashes, so a.b.C yields a/b/C.
    return listOf(classFqn.replace(".", "/"), methodName, line.toString()) +
           listOf(info.className, info.entryMethodName, info.methodDescriptor) + info.parameterNames
  }
}
