/*
 * Holds diagnostic instrumentation inputs as fixed values, except the pointer-based context
 * element, which is resolved anew on each read.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

class DiagnosticInstrumentationDataImpl(
    override val language: Language,
    override val text: TextWithImports,
    override val project: Project,
    override val instrumentationKind: BreakpointInstrumentationKind,
    override val explicitContextElement: PsiElement?,
    private val contextElementPointer: SmartPsiElementPointer<PsiElement>?
) : DiagnosticInstrumentationData {
    /**
     * Resolved inside a read action because PSI may only be read under one; null when no pointer
     * was given or the pointer no longer resolves.
     */
    override val contextElementFromPointer: PsiElement?
        get() = runReadAction { contextElementPointer?.element }
}
