/*
 * Three display modes, visible only inside this module.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

internal enum class UiKind {
    WHOLE_LINE,
    MINIMAL,
    INVISIBLE,
}
