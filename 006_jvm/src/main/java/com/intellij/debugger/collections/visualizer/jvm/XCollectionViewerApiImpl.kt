/*
 * Serves the frontend's collection viewer on the backend. findCollectionAccessor asks
 * JvmCollectionAccessorProvider for an accessor to a JavaValue and registers it under a new
 * numeric id. The other three calls look that id up and hand the work to the accessor. The
 * registry lives in the companion object, so every instance the provider makes shares it. An
 * unknown id gives null or an empty flow instead of an exception.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.collections.visualizer.core.CollectionElement
import com.intellij.debugger.collections.visualizer.core.XCollectionAccessorId
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.collections.visualizer.core.XCollectionViewerApi
import com.intellij.debugger.collections.visualizer.core.XCollectionViewerApiRemoteApiDescriptorImpl
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.engine.JavaValue
import com.intellij.platform.debugger.impl.rpc.XValueDto
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.xdebugger.impl.rpc.XValueId
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.intellij.xdebugger.impl.rpc.models.toXValueId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Backend side of the viewer: accessors found for debugger values are kept under the ids the
 * frontend refers to them by.
 */
internal class XCollectionViewerApiImpl : XCollectionViewerApi {
  /**
   * The accessor is built before returning, so the Deferred is already complete. It holds null
   * when the value is not a JavaValue or when no accessor fits it.
   */
  override suspend fun findCollectionAccessor(valueId: XValueId): Deferred<XCollectionAccessorId?> {
    val value = valueId.findValue() as? JavaValue
    val accessor = value?.let { JvmCollectionAccessorProvider.createAccessor(it) }
    return CompletableDeferred(accessor?.let { register(it) })
  }

  override suspend fun loadMetadata(accessorId: XCollectionAccessorId): XCollectionMetadata? {
    return accessors[accessorId]?.loadMetadata()
  }

  override suspend fun subCollection(accessorId: XCollectionAccessorId, start: Int, amount: Int): Flow<CollectionElement> {
    return accessors[accessorId]?.subCollection(start, amount) ?: emptyFlow()
  }

  override suspend fun getValue(accessorId: XCollectionAccessorId, row: Int, columnName: String): XValueDto? {
    // The element found is turned into an XValueId, so the frontend can refer to it as a value of
    // its own.
    return accessors[accessorId]?.getValue(row, columnName)?.let { XValueDto(it.toXValueId()) }
  }

  private companion object {
    val accessors = ConcurrentHashMap<XCollectionAccessorId, XCollectionAccessor>()
    val lastId = AtomicLong()

    /**
     * Ids start at 1 because incrementAndGet runs before the first use. Registering the same
     * accessor again gives it another new id.
     */
    fun register(accessor: XCollectionAccessor): XCollectionAccessorId {
      return XCollectionAccessorId(lastId.incrementAndGet()).also { accessors[it] = accessor }
    }
  }
}

internal class XCollectionViewerApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    // Every instance this factory makes reads the companion's shared map, so an id from one
    // instance stays valid in another.
    remoteApi(XCollectionViewerApiRemoteApiDescriptorImpl) { XCollectionViewerApiImpl() }
  }
}
