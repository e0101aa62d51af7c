/*
 * Ties a filtered requestor to a method name and descriptor; the JDI method can be set after
 * construction.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.Method

internal data class InstrumentationEngineBpData(
  val filteredRequestor: FilteredRequestor,
  val methodName: String,
  val descriptor: String,
  var method: Method? = null,
)
