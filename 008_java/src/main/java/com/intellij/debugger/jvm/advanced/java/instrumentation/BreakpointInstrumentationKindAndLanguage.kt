/*
 * Pairs an instrumentation kind with an optional language, compared by value.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.lang.Language

data class BreakpointInstrumentationKindAndLanguage(val kind: BreakpointInstrumentationKind, val language: Language?)
