// Stand-in for the host IDE's id of a debugger value sent between frontend and backend; holds only what this project calls.
package com.intellij.xdebugger.impl.rpc

import kotlinx.serialization.Serializable

@Serializable
data class XValueId(val id: Long)
