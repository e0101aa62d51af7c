package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports

/**
 * Appends 0, 1, ... until the name appears in neither text, e.g. base, base0, base1.
 */
internal fun createUniqueConditionalLoggingResultName(conditionText: String, logText: String): String {
  val baseName = "__ijBreakpointInstrumentationLogResult"
  val existed = "$conditionText" + "\n" + logText
  var acc = baseName
  var i = 0
  while (acc in existed) {
    acc = baseName + i++
  }
  return acc
}

/**
 * Empty and duplicate import strings are dropped before joining with commas.
 */
internal fun Array<out TextWithImports>.mergeImports(): String {
  return this.map { it.imports }
    .filter { it.isNotEmpty() }
    .distinct()
    .joinToString(",")
}

@Suppress("SpellCheckingInspection")
private const val evaluationMethodName = "invoke"
