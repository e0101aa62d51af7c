/*
 * Holds one Java breakpoint instrumentation's compiled classes and metadata, and defines those
 * classes in the debuggee. loadClasses hands the stored class objects, the debug process and the
 * given class loader to CompilingEvaluator, so classObjects must be set before it runs.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.impl.watch.CompilingEvaluator
import com.intellij.openapi.compiler.ClassObject
import com.sun.jdi.ClassLoaderReference

internal class JavaInstrumentationCompilationData(
    override val instrumentationId: Int,
    override val diagnostic: DiagnosticInstrumentationData,
    override val instrumentationKind: BreakpointInstrumentationKind,
    override var instrumentedExpression: TextWithImports,
    override val breakpointExpressions: List<TextWithImports>,
    var classObjects: Collection<ClassObject>? = null,
    override var originalRequestor: Requestor? = null,
    var methodDescriptor: String? = null,
    var parameterNames: List<String>? = null,
) : InstrumentationCompilationData {
    override fun loadClasses(
        evaluationContext: EvaluationContext,
        classLoaderReference: ClassLoaderReference,
    ): Boolean {
        (evaluationContext as EvaluationContextImpl).apply {
            // The context is cast to EvaluationContextImpl, so any other EvaluationContext type
            // fails here, and a null classObjects throws.
            CompilingEvaluator.defineClassesForEvaluation(
                classObjects!!,
                this,
                debugProcess,
                classLoaderReference,
                className,
                false,
            )
        }
        // The result is true on every path that returns normally.
        return true
    }
}
