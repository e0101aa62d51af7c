/*
 * Runs the JVM accessors against one paused CollectionsDebuggee shared by all tests and closed
 * after the last one. The tests cover arrays read through JvmArrayAccessor, lists read through the
 * provider and through DefaultJvmCollectionAccessor with a working and a missing sub-list method,
 * null elements, cell lookup by column name, and the backend API answering by accessor id.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.intellij.debugger.collections.visualizer.core.CollectionField
import com.intellij.debugger.collections.visualizer.core.ColumnInfo
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.engine.JavaValue
import com.intellij.xdebugger.impl.rpc.models.toXValueId
import com.sun.jdi.IntegerValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JvmCollectionAccessorsTest {
  private val debuggee = DebuggeeVm()
  private val context = debuggee.context

  @AfterAll
  fun stop() = debuggee.close()

  /**
   * The expected row for the record at a given index: name "p<index>" and age as text, matching
   * how the debuggee fills the list.
   */
  private fun person(index: Int) = CollectionElement(index, listOf(
    CollectionField(ColumnInfo("name", "java.lang.String"), "p$index"),
    CollectionField(ColumnInfo("age", "int"), "$index")))

  /**
   * Builds a list accessor with the same size, get and toArray calls as JvmListAccessorProvider,
   * but with the sub-list call under test.
   */
  private fun list(field: String, sub: DebuggerExpression) = DefaultJvmCollectionAccessor(
    debuggee.descriptor(field), context, DebuggerExpression("size", "()I"), DebuggerExpression("get", "(I)Ljava/lang/Object;"),
    sub, DebuggerExpression.TO_ARRAY)

  @Test
  fun `an int array is read without running debuggee code`() = runBlocking {
    val provider = JvmArrayAccessorProvider()
    // Provider checks run on the debugger manager thread. The int array is accepted, while the
    // empty array and the list are not.
    assertTrue(context.runInDmt { provider.isAcceptableType(context, debuggee.descriptor("INTS")) })
    assertFalse(context.runInDmt { provider.isAcceptableType(context, debuggee.descriptor("EMPTY")) })
    assertFalse(context.runInDmt { provider.isAcceptableType(context, debuggee.descriptor("PEOPLE")) })

    val ints = debuggee.descriptor("INTS")
    val accessor = JvmArrayAccessor(context, ints)
    val array = ints.value as ObjectReference
    assertEquals(3L, accessor.size(array))
    assertEquals(20, (accessor.elementAt(array, 1) as IntegerValue).value())
    // subCollection(1, 2) gives global indices 1 and 2, each with a single "value" column of type
    // int. For example, it = 2 gives index 1 with "20", read from INTS[1].
    assertEquals(listOf(2, 3).map { CollectionElement(it - 1, listOf(CollectionField(ColumnInfo("value", "int"), "${it}0"))) },
                 accessor.subCollection(1, 2).toList())
  }

  @Test
  fun `a list of records is read by pages through the list provider`() = runBlocking {
    val accessor = JvmCollectionAccessorProvider.createAccessor(debuggee.javaValue("PEOPLE"))!!
    assertEquals(XCollectionMetadata(250), accessor.loadMetadata())
    // A page that starts at 100 keeps global indices 100 and 101, not 0 and 1 within the page.
    assertEquals(listOf(person(100), person(101)), accessor.subCollection(100, 2).toList())
    // A page at the last index, 249, yields just that one element.
    assertEquals(listOf(person(249)), accessor.subCollection(249, 1).toList())
  }

  @Test
  fun `a failing sub-list call falls back to reading element by element`() = runBlocking {
    // The list has no method with this name, so the test expects the same rows through reading
    // element by element.
    val accessor = list("PEOPLE", DebuggerExpression("noSuchMethod", "(II)Ljava/util/List;"))
    assertEquals(listOf(person(100), person(101)), accessor.subCollection(100, 2).toList())
  }

  @Test
  fun `a null element gives a row without fields`() = runBlocking {
    // Both the real subList and the missing method are run, so both reading paths must give the
    // same rows.
    for (sub in listOf("subList", "noSuchMethod")) {
      val rows = list("NAMES", DebuggerExpression(sub, "(II)Ljava/util/List;")).subCollection(0, 3).toList()
      // The null element has no field at all, so singleOrNull gives null; the other two rows have
      // their string as the single cell.
      assertEquals(listOf("a", null, "c"), rows.map { it.fields.singleOrNull()?.columnValue })
      assertEquals(emptyList<CollectionField>(), rows[1].fields)
    }
    val names = debuggee.descriptor("NAMES").value as ObjectReference
    // elementAt itself yields null for the null element.
    assertNull(context.runInDmt { list("NAMES", DebuggerExpression.TO_ARRAY).elementAt(names, 1) })
  }

  @Test
  fun `getValue gives the cell of a named field and null for an unknown column`() = runBlocking {
    // The accessor is built from the provider directly, without going through the acceptance
    // check.
    val accessor = JvmListAccessorProvider().createModelAccessor(context, debuggee.descriptor("PEOPLE"))
    val cell = accessor.getValue(100, "name") as JavaValue
    assertEquals("p100", (cell.descriptor.value as StringReference).value())
    // A column the element's type has no field for gives null rather than an error.
    assertNull(accessor.getValue(0, "nope"))
  }

  @Test
  fun `the backend API finds accessors through the providers and answers by id`() = runBlocking {
    val api = XCollectionViewerApiImpl()
    // A plain string is accepted by no provider, so no accessor id is made for it.
    assertNull(api.findCollectionAccessor(debuggee.javaValue("TEXT").toXValueId()).await())
    val id = api.findCollectionAccessor(debuggee.javaValue("PEOPLE").toXValueId()).await()
    assertNotNull(id)
    assertEquals(XCollectionMetadata(250), api.loadMetadata(id!!))
    assertEquals(listOf(person(0)), api.subCollection(id, 0, 1).toList())
    // Row 5 has an "age" field, so a value DTO comes back.
    assertNotNull(api.getValue(id, 5, "age"))
  }
}
