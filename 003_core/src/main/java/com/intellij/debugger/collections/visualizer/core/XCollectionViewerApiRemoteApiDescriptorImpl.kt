/*
 * Dispatches remote calls to an XCollectionViewerApi by method name and describes each method's
 * wire format for the RPC layer. call unpacks an argument array and invokes the matching method on
 * a given implementation. getSignature gives the serializers for each method's parameters and
 * return value. clientStub builds the calling-side object around a proxy function. The method
 * names and argument orders in call and getSignature must stay the same for both sides to agree.
 */
package com.intellij.debugger.collections.visualizer.core

import com.intellij.platform.debugger.impl.rpc.XValueDto
import com.intellij.xdebugger.impl.rpc.XValueId

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object XCollectionViewerApiRemoteApiDescriptorImpl : RemoteApiDescriptor<XCollectionViewerApi> {
  override val apiFqn: String
    get() = "com.intellij.debugger.collections.visualizer.core.XCollectionViewerApi"

  /**
   * Arguments are read by position, so their order must match the parameter order in getSignature.
   * An argument of the wrong type fails its cast with ClassCastException, and an unknown name
   * throws IllegalStateException.
   */
  override suspend fun call(impl: XCollectionViewerApi, methodName: String, args: Array<Any?>): Any? {
    when (methodName) {
      "subCollection" -> {
        // With start 10 and amount 5, args holds the accessor id, then 10, then 5.
        return impl.subCollection(args[0] as XCollectionAccessorId, args[1] as Int, args[2] as Int)
      }
      "findCollectionAccessor" -> {
        return impl.findCollectionAccessor(args[0] as XValueId)
      }
      "loadMetadata" -> {
        return impl.loadMetadata(args[0] as XCollectionAccessorId)
      }
      "getValue" -> {
        return impl.getValue(args[0] as XCollectionAccessorId, args[1] as Int, args[2] as String)
      }
      else -> throw IllegalStateException("$apiFqn does not have method $methodName")
    }
  }

  /**
   * subCollection returns a Flow of elements and findCollectionAccessor returns a Deferred
   * nullable id. loadMetadata and getValue return plain nullable data.
   */
  override fun getSignature(methodName: String): RpcSignature {
    when (methodName) {
      "subCollection" -> return RpcSignature(methodName = "subCollection", parameters = arrayOf(ParameterDescriptor(name = "accessorId", kind = RemoteKind.Data(XCollectionAccessorId.serializer())), ParameterDescriptor(name = "start", kind = RemoteKind.Data(Int.serializer())), ParameterDescriptor(name = "amount", kind = RemoteKind.Data(Int.serializer()))), returnValue = RemoteKind.Flow(RemoteKind.Data(CollectionElement.serializer()), false))
      "findCollectionAccessor" -> return RpcSignature(methodName = "findCollectionAccessor", parameters = arrayOf(ParameterDescriptor(name = "valueId", kind = RemoteKind.Data(XValueId.serializer()))), returnValue = RemoteKind.Deferred(RemoteKind.Data(XCollectionAccessorId.serializer().nullable), false))
      "loadMetadata" -> return RpcSignature(methodName = "loadMetadata", parameters = arrayOf(ParameterDescriptor(name = "accessorId", kind = RemoteKind.Data(XCollectionAccessorId.serializer()))), returnValue = RemoteKind.Data(XCollectionMetadata.serializer().nullable))
      "getValue" -> return RpcSignature(methodName = "getValue", parameters = arrayOf(ParameterDescriptor(name = "accessorId", kind = RemoteKind.Data(XCollectionAccessorId.serializer())), ParameterDescriptor(name = "row", kind = RemoteKind.Data(Int.serializer())), ParameterDescriptor(name = "columnName", kind = RemoteKind.Data(String.serializer()))), returnValue = RemoteKind.Data(XValueDto.serializer().nullable))
      else -> throw IllegalStateException("$apiFqn does not have method $methodName")
    }
  }

  /**
   * The proxy receives a method name and an argument array, the same shape that call consumes.
   */
  override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): XCollectionViewerApi {
    return XCollectionViewerApiClientStub(proxy)
  }
}
