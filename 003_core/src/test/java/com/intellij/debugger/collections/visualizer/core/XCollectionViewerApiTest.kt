/*
 * Checks the wire contract of XCollectionViewerApi: the JSON property names of the shared data
 * types, and the remote-API descriptor that maps a method name and an argument array onto the
 * interface. RecordingApi logs each call with its arguments and answers with fixed values. The
 * tests then compare what reached it with what was sent, both through descriptor.call directly and
 * through a client stub whose proxy loops back into call. A method name the descriptor does not
 * know fails with IllegalStateException.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.platform.debugger.impl.rpc.XValueDto
import com.intellij.xdebugger.impl.rpc.XValueId
import fleet.rpc.RemoteKind
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XCollectionViewerApiTest {
  private val id = XCollectionAccessorId(7)
  /**
   * One element at global index 3 with a single string column, used both for the JSON check and as
   * the only item every subCollection call emits.
   */
  private val element = CollectionElement(3, listOf(CollectionField(ColumnInfo("name", "java.lang.String"), "Bob")))

  private class RecordingApi(private val element: CollectionElement) : XCollectionViewerApi {
    // Each entry is the method name followed by its arguments in declaration order, so comparing
    // whole lists checks both which method was dispatched and the order of its arguments.
    val calls = mutableListOf<List<Any?>>()

    override suspend fun subCollection(accessorId: XCollectionAccessorId, start: Int, amount: Int): Flow<CollectionElement> {
      calls += listOf("subCollection", accessorId, start, amount)
      return flowOf(element)
    }

    override suspend fun findCollectionAccessor(valueId: XValueId): Deferred<XCollectionAccessorId?> {
      calls += listOf("findCollectionAccessor", valueId)
      // The deferred is completed before it is returned, so a caller's await gets null at once.
      return CompletableDeferred<XCollectionAccessorId?>().apply { complete(null) }
    }

    override suspend fun loadMetadata(accessorId: XCollectionAccessorId): XCollectionMetadata? {
      calls += listOf("loadMetadata", accessorId)
      return XCollectionMetadata(250)
    }

    override suspend fun getValue(accessorId: XCollectionAccessorId, row: Int, columnName: String): XValueDto? {
      calls += listOf("getValue", accessorId, row, columnName)
      // The returned id is the row number, so the stub test can tell which row reached the API,
      // for example row 4 gives XValueId(4).
      return XValueDto(XValueId(row.toLong()))
    }
  }

  @Test
  fun wireDataKeepsPropertyNames() {
    val text = Json.encodeToString(CollectionElement.serializer(), element)
    // The expected text fixes the property names on the wire; renaming a property of
    // CollectionElement, CollectionField or ColumnInfo changes this JSON and fails here.
    assertEquals("""{"globalIndex":3,"fields":[{"column":{"name":"name","typeName":"java.lang.String"},"columnValue":"Bob"}]}""", text)
    // Decoding the same text must give back an equal element, so the format round-trips.
    assertEquals(element, Json.decodeFromString(CollectionElement.serializer(), text))
    assertEquals("""{"size":250}""", Json.encodeToString(XCollectionMetadata.serializer(), XCollectionMetadata(250)))
  }

  @Test
  fun descriptorDispatchesEachMethodWithArgumentsInOrder() = runBlocking {
    val api = RecordingApi(element)
    val descriptor = XCollectionViewerApiRemoteApiDescriptorImpl
    descriptor.call(api, "subCollection", arrayOf(id, 0, 2))
    descriptor.call(api, "findCollectionAccessor", arrayOf(XValueId(1)))
    descriptor.call(api, "loadMetadata", arrayOf(id))
    descriptor.call(api, "getValue", arrayOf(id, 3, "name"))
    assertEquals(listOf(listOf("subCollection", id, 0, 2), listOf("findCollectionAccessor", XValueId(1)),
                        listOf("loadMetadata", id), listOf("getValue", id, 3, "name")), api.calls)
    // The signature keeps parameter names in declaration order, and subCollection's return kind is
    // Flow, so its result is a stream rather than a single value.
    val signature = descriptor.getSignature("subCollection")
    assertEquals(listOf("accessorId", "start", "amount"), signature.parameters.map { it.name })
    assertTrue(signature.returnValue is RemoteKind.Flow)
  }

  @Test
  fun clientStubForwardsThroughProxy() = runBlocking {
    val api = RecordingApi(element)
    val descriptor = XCollectionViewerApiRemoteApiDescriptorImpl
    // The proxy sends every stub call into descriptor.call on the recording API, so the stub goes
    // through the same dispatch as a remote call, with no transport in between.
    val stub = descriptor.clientStub { name, args -> descriptor.call(api, name, args) }
    assertEquals(listOf(element), stub.subCollection(id, 3, 1).toList())
    assertNull(stub.findCollectionAccessor(XValueId(5)).await())
    assertEquals(XCollectionMetadata(250), stub.loadMetadata(id))
    assertEquals(XValueDto(XValueId(4)), stub.getValue(id, 4, "age"))
    // Only the last recorded call is checked, to show the stub passed getValue's arguments
    // unchanged.
    assertEquals(listOf("getValue", id, 4, "age"), api.calls.last())
  }

  @Test
  fun unknownMethodIsRejected() {
    // Both call and getSignature are expected to fail with this exact message, which carries the
    // interface's full name and the unknown method.
    val message = "com.intellij.debugger.collections.visualizer.core.XCollectionViewerApi does not have method foo"
    val descriptor = XCollectionViewerApiRemoteApiDescriptorImpl
    assertEquals(message, assertThrows<IllegalStateException> { runBlocking { descriptor.call(RecordingApi(element), "foo", arrayOf()) } }.message)
    assertEquals(message, assertThrows<IllegalStateException> { descriptor.getSignature("foo") }.message)
  }
}
