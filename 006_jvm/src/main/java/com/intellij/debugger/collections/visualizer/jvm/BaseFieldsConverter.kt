/*
 * Turns each given field of an object into one text cell, whose column takes the field's name and
 * type. It also maps a column name back to a one-field path when the element's type has a field of
 * that name. Strings and primitives are read directly. Other objects run toString() in the
 * debuggee on the debugger manager thread, and fall back to type name and unique id when the call
 * throws or gives no string.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionField
import com.intellij.debugger.collections.visualizer.core.ColumnInfo
import com.intellij.debugger.engine.evaluation.EvaluateException
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.sun.jdi.Field
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.StringReference
import com.sun.jdi.Value
import org.jetbrains.annotations.ApiStatus

/**
 * One column per field, named after it; an object field shows its own toString() as the
 * debuggee computes it.
 */
@ApiStatus.Experimental
class BaseFieldsConverter(private val context: EvaluationContextImpl) : FieldsConverter {
  override suspend fun convert(objectReference: ObjectReference, fields: List<Field>): List<CollectionField> {
    return fields.map { CollectionField(ColumnInfo(it.name(), it.typeName()), text(objectReference.getValue(it))) }
  }

  override fun fieldByColumnName(element: ObjectReference, columnName: String): List<String> {
    // The path has exactly one step; an unknown name gives an empty path, which getValue turns
    // into no cell.
    return if (element.referenceType().fieldByName(columnName) != null) listOf(columnName) else emptyList()
  }

  private suspend fun text(value: Value?): String = when (value) {
    // A field holding null shows the text "null", unlike a null element, which gives an empty row.
    null -> "null"
    is StringReference -> value.value()
    is PrimitiveValue -> value.toString()
    is ObjectReference -> context.runInDmt {
      // Only an EvaluateException is caught here; a result that is not a string also leads to the
      // fallback below.
      try {
        (DebuggerUtilsImpl.invokeObjectMethod(context, value, "toString", "()Ljava/lang/String;", emptyList()) as? StringReference)?.value()
      }
      catch (e: EvaluateException) {
        // Results in the fallback text, the type name followed by "@" and the object's JDI unique
        // id.
        null
      }
    } ?: "${value.referenceType().name()}@${value.uniqueID()}"
    else -> value.toString()
  }
}
