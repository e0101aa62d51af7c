/*
 * Serves the accessor interface on the frontend by forwarding page and cell requests to
 * XCollectionViewerApi under the backend's accessor id. Metadata is answered locally from the
 * value loaded when the viewer opened.
 */
package com.intellij.debugger.collections.visualizer.core.frontend

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.intellij.debugger.collections.visualizer.core.XCollectionAccessorId
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.collections.visualizer.core.XCollectionViewerApi
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.rpc.models.findValue
import kotlinx.coroutines.flow.Flow

/**
 * The frontend's view of an accessor that the backend keeps under [accessorId].
 */
internal class RemoteCollectionAccessor(
  private val accessorId: XCollectionAccessorId,
  private val initialData: XCollectionMetadata,
) : XCollectionAccessor {
  override suspend fun subCollection(start: Int, amount: Int): Flow<CollectionElement> {
    return XCollectionViewerApi.getInstance().subCollection(accessorId, start, amount)
  }

  /**
   * No remote call is made, so the size stays as it was when the viewer opened.
   */
  override suspend fun loadMetadata(): XCollectionMetadata = initialData

  override suspend fun getValue(row: Int, columnName: String): XValue? {
    // The API answers with a DTO whose id is resolved to a frontend XValue through findValue; a
    // null answer gives null.
    return XCollectionViewerApi.getInstance().getValue(accessorId, row, columnName)?.id?.findValue()
  }
}
