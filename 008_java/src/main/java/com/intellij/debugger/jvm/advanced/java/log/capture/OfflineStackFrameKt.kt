@file:JvmName("OfflineStackFrameKt")

package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

/**
 * Logger for this file, shared across the module through internal visibility.
 */
internal val LOG: Logger = fileLogger()
