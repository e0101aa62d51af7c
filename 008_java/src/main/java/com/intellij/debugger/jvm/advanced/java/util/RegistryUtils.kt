/*
 * Reads a registry option as an enum constant by upper-casing its selected option; a missing or
 * unknown option is logged as an error and the default is returned.
 */
package com.intellij.debugger.jvm.advanced.java.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.util.registry.RegistryValue

val LOG: Logger = fileLogger()

inline fun <reified E: Enum<E>> RegistryValue.asEnumWithDefault(default: E): E {
  return runCatching { enumValueOf<E>(selectedOption!!.uppercase()) }.onFailure { LOG.error("unexpected registry value '$this'") }.getOrDefault(default)
}
