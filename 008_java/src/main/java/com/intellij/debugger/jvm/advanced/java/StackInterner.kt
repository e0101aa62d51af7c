package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.jdi.VirtualMachineProxyImpl
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.debugger.memory.utils.StackFrameItem
import com.sun.jdi.AbsentInformationException
import java.util.WeakHashMap

/**
 * Resolves captured frames of one debuggee VM to source positions, one frame object per call site,
 * so equal stacks give equal [OfflineStack]s. Used on the debugger manager thread only.
 */
internal class StackInterner private constructor(private val vm: VirtualMachineProxyImpl) {
  private data class FrameKey(val className: String, val methodName: String, val line: Int)

  // an unresolved frame is remembered too, as null
  private val frames = HashMap<FrameKey, OfflineStackFrame?>()

  /**
   * Null items (async separators) and frames without a source position are dropped.
   */
  fun resolveOfflineStack(items: List<StackFrameItem?>): OfflineStack {
    return OfflineStack(items.mapNotNull { item -> item?.let(::resolveFrame) })
  }

  private fun resolveFrame(item: StackFrameItem): OfflineStackFrame? {
    return frames.getOrPut(FrameKey(item.path(), item.method(), item.line())) {
      findSourcePosition(item)?.let { OfflineStackFrame(item, it) }
    }
  }

  private fun findSourcePosition(item: StackFrameItem): SourcePosition? {
    val positionManager = vm.debugProcess.positionManager ?: return null
    val location = vm.classesByName(item.path()).firstNotNullOfOrNull { type ->
      try {
        type.locationsOfLine(item.line()).firstOrNull { it.method().name() == item.method() }
      }
      catch (e: AbsentInformationException) {
        null
      }
    } ?: return null
    return positionManager.getSourcePosition(location)
  }

  companion object {
    private val byVm = WeakHashMap<VirtualMachineProxyImpl, StackInterner>()

    fun forCurrentVm(): StackInterner {
      val vm = DebuggerManagerThreadImpl.getCurrentThread().vmProxy
      return synchronized(byVm) { byVm.getOrPut(vm) { StackInterner(vm) } }
    }
  }
}
