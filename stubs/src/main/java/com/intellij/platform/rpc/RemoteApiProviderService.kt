// Stand-in for the host IDE's resolution of RPC APIs; holds only what this project calls.
package com.intellij.platform.rpc

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApiDescriptor
import java.util.concurrent.ConcurrentHashMap

/**
 * Frontend and backend share one process here: a resolved API is the descriptor's client stub,
 * each call dispatched by name through the descriptor to the implementation that a
 * remoteApiProvider extension registers for the same API.
 */
object RemoteApiProviderService {
  private val implementations = ConcurrentHashMap<String, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> resolve(descriptor: RemoteApiDescriptor<T>): T {
    val implementation = implementations.computeIfAbsent(descriptor.apiFqn) { fqn ->
      var found: Any? = null
      val sink = object : RemoteApiProvider.Sink {
        override fun <A : Any> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
          if (descriptor.apiFqn == fqn && found == null) found = implementation()
        }
      }
      RemoteApiProvider.EP_NAME.extensionList.forEach { with(it) { sink.remoteApis() } }
      found ?: error("No implementation of $fqn is registered")
    } as T
    return descriptor.clientStub { methodName, args -> descriptor.call(implementation, methodName, args) }
  }
}
