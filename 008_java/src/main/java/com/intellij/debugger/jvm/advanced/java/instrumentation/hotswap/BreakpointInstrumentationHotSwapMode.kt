/*
 * Enumerates the hot-swap modes that gate breakpoint instrumentation handling, from NONE upward.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

enum class BreakpointInstrumentationHotSwapMode {
    NONE,
    SUPPORT_ONLY_EXTERNAL_HOTSWAP,
    INSTALL_WHEN_TARGET_METHODS_NOT_ON_STACK,
    WITH_INSTRUMENTATION_PENDING,
}
