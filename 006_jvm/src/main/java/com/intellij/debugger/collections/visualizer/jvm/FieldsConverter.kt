/*
 * Declares a contract that turns a JDI object and its fields into CollectionField values, with
 * conversion suspending, and that looks up string values for a column name.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionField
import com.sun.jdi.Field
import com.sun.jdi.ObjectReference
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface FieldsConverter {
  suspend fun convert(objectReference: ObjectReference, fields: List<Field>): List<CollectionField>

  fun fieldByColumnName(element: ObjectReference, columnName: String): List<String>
}
