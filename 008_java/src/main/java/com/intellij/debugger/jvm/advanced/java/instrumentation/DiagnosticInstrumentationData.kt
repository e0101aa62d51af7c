/*
 * Carries the inputs for a diagnostic instrumentation: expression text with its language, the
 * project, the instrumentation kind, and a PSI context given directly or resolved from a pointer.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

interface DiagnosticInstrumentationData {
    val language: Language
    val text: TextWithImports
    val project: Project
    val instrumentationKind: BreakpointInstrumentationKind
    val explicitContextElement: PsiElement?
    val contextElementFromPointer: PsiElement?
}
