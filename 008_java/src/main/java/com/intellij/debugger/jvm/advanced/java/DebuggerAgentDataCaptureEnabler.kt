/*
 * Adds agent launch settings: the stdout capture property when stdout capture is on, and batching
 * properties for the enabled flag, flush period and buffer size taken from the capture settings.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebuggerAgentParametersModifier
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapture
import com.intellij.execution.configurations.ParametersList
import com.intellij.openapi.project.Project

import java.util.Properties

internal class DebuggerAgentDataCaptureEnabler : DebuggerAgentParametersModifier {
  override fun modifyParameters(parametersList: ParametersList, project: Project?) {
    if (LogCapture.isEnabledForStdout) {
      parametersList.addProperty("debugger.agent.enable.log.capture", "true")
    }
  }

  override fun modifyProperties(properties: Properties, project: Project?) {
    properties.setProperty("logCaptureBatchingEnabled", DebuggerAgentDataCaptureSettings.isBatched.toString())
    properties.setProperty("logCaptureBatchingFlushPeriod", DebuggerAgentDataCaptureSettings.batchFlushPeriod.toString())
    val bufferSizeKb = DebuggerAgentDataCaptureSettings.batchBufferSizeKb
    // The setting is in kilobytes and is converted to bytes, so 64 becomes 65536.
    properties.setProperty("logCaptureBatchingBufferSize", (1024L * bufferSizeKb).toString())
  }
}
