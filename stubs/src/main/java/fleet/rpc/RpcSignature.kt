// Stand-in for the host IDE's RPC signature classes; holds only what this project calls.
package fleet.rpc

import kotlinx.serialization.KSerializer

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnValue: RemoteKind)

class ParameterDescriptor(val name: String, val kind: RemoteKind)

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Flow(val elementKind: RemoteKind, val nullable: Boolean) : RemoteKind()
  class Deferred(val elementKind: RemoteKind, val nullable: Boolean) : RemoteKind()
}
