// Stand-in for the host IDE's registration of backend RPC implementations; holds only what this project calls.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }

  companion object {
    val EP_NAME: ExtensionPointName<RemoteApiProvider> = ExtensionPointName.create("com.intellij.platform.rpc.backend.remoteApiProvider")
  }
}
