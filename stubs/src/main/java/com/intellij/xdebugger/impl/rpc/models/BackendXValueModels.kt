// Stand-in for the host IDE's backend registry of debugger values sent by id; holds only what this project calls.
package com.intellij.xdebugger.impl.rpc.models

import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.rpc.XValueId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

private val values = ConcurrentHashMap<XValueId, XValue>()
private val lastId = AtomicLong()

/** Registers the value and gives the id the frontend refers to it by. */
fun XValue.toXValueId(): XValueId = XValueId(lastId.incrementAndGet()).also { values[it] = this }

fun XValueId.findValue(): XValue? = values[this]
