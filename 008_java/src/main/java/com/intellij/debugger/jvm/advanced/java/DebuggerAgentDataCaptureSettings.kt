package com.intellij.debugger.jvm.advanced.java

import com.intellij.openapi.util.registry.Registry

/**
 * Settings for the debugger agent data capture.
 */
object DebuggerAgentDataCaptureSettings {
  /**
   * Whether to capture debugger agent data in batched mode
   */
  val isBatched: Boolean get() = Registry.`is`("debugger.log.capture.batched", true)

  /**
   * The period at which the agent should flush the batched data.
   */
  val batchFlushPeriod: Int get() = Registry.intValue("debugger.log.capture.batched.flush.period", 100)

  /**
   * The size (in kilobytes) of the buffer that the agent should use to store the batched data.
   */
  val batchBufferSizeKb: Int get() = Registry.intValue("debugger.log.capture.batched.buffer.size.kb")
}
