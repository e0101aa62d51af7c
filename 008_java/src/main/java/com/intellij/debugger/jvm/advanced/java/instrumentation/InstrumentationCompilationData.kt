/*
 * Describes a compiled breakpoint instrumentation fragment: its id, kind, diagnostics, requestor
 * and the expression it was compiled from. The breakpoint expressions default to the single
 * instrumented expression, and loadClasses reports whether the fragment's classes are loaded into
 * the given class loader.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.sun.jdi.ClassLoaderReference

interface InstrumentationCompilationData {
  val instrumentationId: Int
  val instrumentationKind: BreakpointInstrumentationKind
  val diagnostic: DiagnosticInstrumentationData
  /**
   * The name is derived from the id, e.g. id 7 gives Instrumentation$Generated$Condition$7.
   */
  val className: String get() = "Instrumentation\$Generated\$Condition\$$instrumentationId"
  var originalRequestor: Requestor?
  var instrumentedExpression: TextWithImports
  val breakpointExpressions: List<TextWithImports> get() = listOf(instrumentedExpression)
  /**
   * @return true if classes for instrumentation are loaded.
   */
  fun loadClasses(evaluationContext: EvaluationContext, classLoaderReference: ClassLoaderReference): Boolean
}
