/*
 * Holds the breakpoint kind and language reported with hot-swap statistics, and either may be
 * null.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationKind
import com.intellij.lang.Language

internal data class BreakpointInstrumentationStatisticsInfo(
    val kind: BreakpointInstrumentationKind?,
    val language: Language?,
)
