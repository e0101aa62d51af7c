/*
 * Remote API for the collection viewer. findCollectionAccessor turns a debugger value id into an
 * accessor id, and the other calls use that id to read the collection's metadata, a slice of
 * elements or a single cell value.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.platform.debugger.impl.rpc.XValueDto
import com.intellij.platform.rpc.RemoteApiProviderService
import com.intellij.xdebugger.impl.rpc.XValueId
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface XCollectionViewerApi {
  suspend fun subCollection(accessorId: XCollectionAccessorId, start: Int, amount: Int): Flow<CollectionElement>

  suspend fun findCollectionAccessor(valueId: XValueId): Deferred<XCollectionAccessorId?>

  suspend fun loadMetadata(accessorId: XCollectionAccessorId): XCollectionMetadata?

  suspend fun getValue(accessorId: XCollectionAccessorId, row: Int, columnName: String): XValueDto?

  companion object {
    // Resolves the implementation from the generated descriptor through the platform's remote API
    // provider.
    suspend fun getInstance(): XCollectionViewerApi = RemoteApiProviderService.resolve(XCollectionViewerApiRemoteApiDescriptorImpl)
  }
}
