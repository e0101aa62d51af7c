/*
 * Base of the JVM collection accessors. Subclasses supply size, elementAt and a sub-range flow for
 * a debuggee object, and this class maps them onto XCollectionAccessor. Each call reads the
 * collection from the descriptor and runs the subclass method on the debugger manager thread. It
 * then wraps the result: a size becomes metadata, a sub-range becomes a SubCollectionFlow that
 * shifts indices by the start, and a cell becomes a JavaValue. fields turns one element into row
 * cells, and the fieldsConverter handles object elements.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.intellij.debugger.collections.visualizer.core.CollectionField
import com.intellij.debugger.collections.visualizer.core.ColumnInfo
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.engine.JavaValue
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.intellij.debugger.ui.tree.ValueDescriptor
import com.intellij.xdebugger.frame.XValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.StringReference
import com.sun.jdi.Value
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.withIndex
import org.jetbrains.annotations.ApiStatus

/**
 * Base of the accessors of JVM collections. The per-value methods run on the debugger manager
 * thread; the flows they return are collected outside it.
 */
@ApiStatus.Experimental
abstract class JvmCollectionAccessor(
  val evaluationContext: EvaluationContextImpl,
  private val valueDescriptor: ValueDescriptor,
  private val fieldsConverter: FieldsConverter = BaseFieldsConverter(evaluationContext),
) : XCollectionAccessor {

  /**
   * Null means the size is unknown; loadMetadata then returns null.
   */
  abstract fun size(value: ObjectReference): Long?

  abstract fun elementAt(value: ObjectReference, elementIdx: Int): Value?

  abstract fun subCollection(value: ObjectReference, startIndex: Int, amount: Int): Flow<Value?>

  /**
   * Read again on each access, so it follows the descriptor's current value; a value that is not
   * an object reference fails the cast.
   */
  private val collection: ObjectReference
    get() = valueDescriptor.value as ObjectReference

  override suspend fun subCollection(start: Int, amount: Int): Flow<CollectionElement> {
    val values = evaluationContext.runInDmt { subCollection(collection, start, amount) }
    // withIndex counts from 0 within the page, and SubCollectionFlow adds start: start 100 and
    // page index 1 give global index 101.
    return SubCollectionFlow(values.withIndex(), start, this)
  }

  override suspend fun loadMetadata(): XCollectionMetadata? {
    return evaluationContext.runInDmt { size(collection) }?.let(::XCollectionMetadata)
  }

  /**
   * An object element gives the value of the field the column names; a string or primitive
   * element is its own single cell.
   */
  override suspend fun getValue(row: Int, columnName: String): XValue? {
    val cell = evaluationContext.runInDmt {
      val element = elementAt(collection, row)
      // A string is an ObjectReference in JDI too, so it is excluded here and treated as its own
      // single cell.
      if (element is ObjectReference && element !is StringReference) {
        val path = fieldsConverter.fieldByColumnName(element, columnName)
        // An empty path means the element has no such column. Otherwise the fold walks the path
        // field by field, and a step reached on a non-object value gives null.
        if (path.isEmpty()) null
        else path.fold<String, Value?>(element) { v, name -> (v as? ObjectReference)?.let { it.getValue(it.referenceType().fieldByName(name)) } }
      }
      else element
    } ?: return null
    // The cell is named after its column; a null element or cell has already returned null above.
    return JavaValue.create(ValueDescriptorImpl(columnName, cell), evaluationContext)
  }

  /**
   * A null element has no fields, so its row stays empty.
   */
  suspend fun fields(value: Value?): List<CollectionField> = when (value) {
    // An object element gets only its instance fields, inherited ones included. A value of any
    // other kind gives an empty row, as null does.
    null -> emptyList()
    is StringReference -> listOf(CollectionField(ColumnInfo(VALUE_COLUMN, value.referenceType().name()), value.value()))
    is PrimitiveValue -> listOf(CollectionField(ColumnInfo(VALUE_COLUMN, value.type().name()), value.toString()))
    is ObjectReference -> fieldsConverter.convert(value, value.referenceType().allFields().filterNot { it.isStatic })
    else -> emptyList()
  }

  private companion object {
    /**
     * The single column name used for string and primitive elements.
     */
    const val VALUE_COLUMN = "value"
  }
}
