/*
 * Client side of the viewer API: each method passes its method name and arguments to the proxy
 * function and casts the returned value to the declared type.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.platform.debugger.impl.rpc.XValueDto
import com.intellij.xdebugger.impl.rpc.XValueId
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow

/**
 * Arguments go to the proxy in the order XCollectionViewerApiRemoteApiDescriptorImpl.getSignature declares.
 */
@Suppress("UNCHECKED_CAST")
internal class XCollectionViewerApiClientStub(private val proxy: suspend (String, Array<Any?>) -> Any?) : XCollectionViewerApi {
  /**
   * The cast checks only that the result is a Flow, not its element types, so a wrong element
   * shows up when the flow is collected.
   */
  override suspend fun subCollection(accessorId: XCollectionAccessorId, start: Int, amount: Int): Flow<CollectionElement> =
    proxy("subCollection", arrayOf(accessorId, start, amount)) as Flow<CollectionElement>

  override suspend fun findCollectionAccessor(valueId: XValueId): Deferred<XCollectionAccessorId?> =
    proxy("findCollectionAccessor", arrayOf(valueId)) as Deferred<XCollectionAccessorId?>

  /**
   * A checked cast: null passes, and any other type throws ClassCastException.
   */
  override suspend fun loadMetadata(accessorId: XCollectionAccessorId): XCollectionMetadata? =
    proxy("loadMetadata", arrayOf(accessorId)) as XCollectionMetadata?

  override suspend fun getValue(accessorId: XCollectionAccessorId, row: Int, columnName: String): XValueDto? =
    proxy("getValue", arrayOf(accessorId, row, columnName)) as XValueDto?
}
