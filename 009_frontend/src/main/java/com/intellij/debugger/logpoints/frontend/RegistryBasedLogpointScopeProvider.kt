/*
 * Tracks two logpoint registry settings for a project and publishes them together as one state
 * flow. The enabled flag is collected on a background coroutine. Each true value creates a fresh
 * child scope and cancels the previous one, and each false value cancels the previous scope and
 * clears it. The suggestion area arrives through a registry listener. Each path updates only its
 * own field of the shared state.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
internal class RegistryBasedLogpointScopeProvider(private val cs: CoroutineScope) {
  /**
   * Enabled carries the scope for work that depends on logpoints, and that scope is cancelled at
   * the flag's next emission.
   */
  sealed interface AvailabilityState {
    class Enabled(val scope: CoroutineScope) : AvailabilityState

    object Disabled : AvailabilityState
  }

  data class RegistryState(
    val availabilityState: AvailabilityState,
    val suggestionArea: XLogpointSuggestionArea,
  )

  /**
   * Holds the scope of the current Enabled state, or null while logpoints are disabled.
   */
  var registryBoundScope: CoroutineScope? = null
    private set

  internal val stateFlow: StateFlow<RegistryState>

  init {
    val logpointsEnabled = Registry.get("xdebugger.logpoints.enabled")
    val initialState = logpointsEnabled.asBoolean().toState()
    if (initialState is AvailabilityState.Enabled) {
      registryBoundScope = initialState.scope
    }

    val suggestionAreaRegistry = Registry.get("xdebugger.logpoints.suggestion.area")
    val initialSuggestionArea = suggestionAreaRegistry.asSuggestionArea()
    stateFlow = MutableStateFlow(RegistryState(initialState, initialSuggestionArea))

    cs.launch(Dispatchers.Default) {
      // collectLatest drops handling of an older value once a newer one arrives, and cancelling
      // before assigning leaves at most one live child scope.
      logpointsEnabled.asBooleanFlow().collectLatest { enabled ->
        val newState = enabled.toState()
        if (newState is AvailabilityState.Enabled) {
          // The flow starts with the current value, so the scope made at init is replaced here.
          registryBoundScope?.cancel()
          registryBoundScope = newState.scope
        } else {
          // logpoints got disabled: stop everything bound to the previous scope
          registryBoundScope?.cancel()
          registryBoundScope = null
        }
        (stateFlow as MutableStateFlow).update {
          it.copy(availabilityState = newState)
        }
      }
    }
    // Passing cs ends the listener together with the service scope.
    suggestionAreaRegistry.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        (stateFlow as MutableStateFlow).update {
          it.copy(suggestionArea = value.asSuggestionArea())
        }
      }
    }, cs)
  }

  /**
   * Option-style values report their choice through selectedOption, and other values fall back to
   * their raw string.
   */
  private fun RegistryValue.asSuggestionArea(): XLogpointSuggestionArea =
    (selectedOption ?: asString()).asSuggestionArea()

  /**
   * Matching ignores case, so "medium" gives MEDIUM, and unmatched text also gives MEDIUM.
   */
  private fun String.asSuggestionArea(): XLogpointSuggestionArea =
    XLogpointSuggestionArea.entries.firstOrNull { it.name.equals(this, true) }
    ?: XLogpointSuggestionArea.MEDIUM

  private fun Boolean.toState(): AvailabilityState =
    if (this) {
      // Every call makes a new child scope, so two true values give two distinct scopes.
      AvailabilityState.Enabled(cs.childScope("RegistryBasedLogpointScopeProvider"))
    }
    else {
      AvailabilityState.Disabled
    }

  companion object {
    fun getInstance(project: Project): RegistryBasedLogpointScopeProvider = project.service<RegistryBasedLogpointScopeProvider>()
  }
}
