/*
 * Sealed navigation data type; every implementation states the output kind it describes.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

internal sealed interface NavigationInfo {
  val outputKind: OutputKind
}
