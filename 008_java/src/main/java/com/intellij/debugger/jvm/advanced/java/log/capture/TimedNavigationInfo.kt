/*
 * Pairs navigation info with the wall-clock time it was created.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

/**
 * [NavigationInfo] and arrival time.
 */
internal data class TimedNavigationInfo(val info: NavigationInfo) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString.
     */
    val arrivalTimeMs: Long = System.currentTimeMillis()
}
