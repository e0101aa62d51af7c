/*
 * Pairs a method name with its JVM descriptor so the accessor can invoke that method on a debugged
 * object.
 */
package com.intellij.debugger.collections.visualizer.jvm

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
data class DebuggerExpression(
  val methodName: String,
  val signature: String
) {
  companion object {
    /**
     * Descriptor for a no-argument method returning Object[].
     */
    val TO_ARRAY = DebuggerExpression(
      methodName = "toArray",
      signature = "()[Ljava/lang/Object;"
    )
  }
}
