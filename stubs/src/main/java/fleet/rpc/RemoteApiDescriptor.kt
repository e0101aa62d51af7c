// Stand-in for the host IDE's RPC descriptor interface; holds only what this project calls.
package fleet.rpc

interface RemoteApiDescriptor<T : Any> {
  val apiFqn: String

  suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any?

  fun getSignature(methodName: String): RpcSignature

  fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): T
}
