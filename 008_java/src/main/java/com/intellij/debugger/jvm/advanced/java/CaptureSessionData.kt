/*
 * Holds per-session ids of captured events the debugger has consumed.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.jvm.advanced.java.util.SequentialValuesStorage

internal class CaptureSessionData {
  val captureEventIdStorage = SequentialValuesStorage()
}
