// Stand-in for the host IDE's serialized form of a debugger value; holds only what this project calls.
package com.intellij.platform.debugger.impl.rpc

import com.intellij.xdebugger.impl.rpc.XValueId
import kotlinx.serialization.Serializable

@Serializable
data class XValueDto(val id: XValueId)
