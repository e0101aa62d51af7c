package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.application.EDT
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointAttachment
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Attached to one line breakpoint for its lifetime: keeps a prompt for it while it is a logpoint
 * and logpoints are enabled, and refreshes that prompt when the breakpoint changes.
 */
internal class XLogpointPromptObserver(
  private val breakpoint: XLineBreakpointProxy,
  private val breakpointScope: CoroutineScope,
  private val factory: XLogpointPromptFactory,
) : XBreakpointAttachment {
  private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private var prompt: XLogpointPrompt? = null
  private var firstUpdate = true

  init {
    val enabledFlow = RegistryBasedLogpointScopeProvider.getInstance(breakpoint.project).stateFlow
      .map { it.availabilityState is RegistryBasedLogpointScopeProvider.AvailabilityState.Enabled }
      .distinctUntilChanged()
    // Prompts and their editors live on EDT.
    breakpointScope.launch(Dispatchers.EDT) {
      combine(enabledFlow, changes.onStart { emit(Unit) }) { enabled, _ -> enabled }
        .collect { enabled -> update(enabled) }
    }
  }

  override fun breakpointChanged() {
    changes.tryEmit(Unit)
  }

  private fun update(enabled: Boolean) {
    val isLogpoint = enabled && XLogpointInterLinePlacementDetector().shouldBePlacedBetweenLines(breakpoint)
    // A logpoint just toggled by the user has no expression yet: its prompt takes the focus.
    val isFresh = firstUpdate && breakpoint.logExpressionObjectInt?.expression.isNullOrBlank()
    firstUpdate = false
    val current = prompt
    when {
      !isLogpoint -> {
        prompt = null
        current?.scope?.cancel()
      }
      current != null -> current.refreshFromBreakpoint()
      else -> {
        val scope = breakpointScope.childScope("XLogpointPrompt@${breakpoint.id}", Dispatchers.EDT)
        val newPrompt = XLogpointPrompt(breakpoint, scope, factory)
        prompt = newPrompt
        factory.registerPrompt(newPrompt)
        newPrompt.createEditorsForOpenEditors(focusAfterCreate = isFresh)
      }
    }
  }
}
