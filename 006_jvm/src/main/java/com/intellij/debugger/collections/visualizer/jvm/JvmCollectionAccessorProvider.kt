package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.engine.JavaValue
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

/**
 * Offers an accessor for the JVM values it accepts. Both methods run on the debugger manager
 * thread.
 */
@ApiStatus.Experimental
abstract class JvmCollectionAccessorProvider {
  abstract fun isAcceptableType(evaluationContext: EvaluationContextImpl, descriptor: ValueDescriptorImpl): Boolean

  abstract fun createModelAccessor(context: EvaluationContextImpl, descriptor: ValueDescriptorImpl): XCollectionAccessor

  companion object {
    val EP_NAME: ExtensionPointName<JvmCollectionAccessorProvider> =
      ExtensionPointName.create("com.intellij.debugger.collections.visualizer.jvmCollectionAccessorProvider")

    /**
     * The accessor of the first provider that accepts the value, or null.
     */
    suspend fun createAccessor(value: JavaValue): XCollectionAccessor? {
      val context = value.evaluationContext
      val descriptor = value.descriptor
      return context.runInDmt {
        EP_NAME.extensionList.firstOrNull { it.isAcceptableType(context, descriptor) }?.createModelAccessor(context, descriptor)
      }
    }
  }
}
