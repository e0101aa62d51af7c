/*
 * Singleton meaning no navigation target; its output kind is always OTHER.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

internal data object NoNavigationInfo : NavigationInfo {
  override val outputKind: OutputKind = OutputKind.OTHER

  override fun toString(): String = "NoNavigationInfo"
}
