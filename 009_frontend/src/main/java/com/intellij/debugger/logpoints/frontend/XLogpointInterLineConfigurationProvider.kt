/*
 * Feeds the editor's inter-line breakpoint support a stream of logpoint configurations.
 * getConfiguration maps the state flow of RegistryBasedLogpointScopeProvider into configurations
 * built by createConfiguration, or into null when the state is disabled or the placement area has
 * no hit area. Every configuration for one gutter shares a single shift animator, cached on the
 * gutter by getOrCreateAnimator under ANIMATOR_KEY.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.InterLineBreakpointConfiguration
import com.intellij.openapi.editor.impl.InterLineBreakpointConfigurationProvider
import com.intellij.openapi.editor.impl.InterLineBreakpointHitArea
import com.intellij.openapi.editor.impl.InterLineBreakpointProperties
import com.intellij.openapi.editor.impl.InterLineShiftAnimator
import com.intellij.openapi.util.Key
import com.intellij.util.IconUtil
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUIUtil

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * Client-property key on the gutter component; keeping the animator there lets every configuration
 * built for the same editor reuse it rather than create a new one on each emission.
 */
internal val ANIMATOR_KEY: Key<InterLineShiftAnimationImpl?> = Key.create<InterLineShiftAnimationImpl?>("logpoint.interline.animator")

/**
 * Provides configuration for inter-line logpoint creation in the editor.
 * 
 * Delegates availability logic to [RegistryBasedLogpointScopeProvider], which is the source
 * of truth for whether the feature should be enabled.
 */
class XLogpointInterLineConfigurationProvider : InterLineBreakpointConfigurationProvider {
  override fun getUniqueId(): String = "LogpointInterLineConfigurationProvider"

  override fun getConfiguration(editor: Editor): Flow<InterLineBreakpointConfiguration?> {
    // An editor without a project gets an empty flow, which emits nothing, so no configuration
    // ever appears for it.
    val project = editor.project ?: return emptyFlow()

    // Use RegistryBasedLogpointScopeProvider as the source of truth for availability
    val registryValueProvider = RegistryBasedLogpointScopeProvider.getInstance(project)
    
    // Each emitted pair of availability state and placement area becomes a new configuration
    // value, so the result changes whenever the provider's state changes.
    return registryValueProvider.stateFlow.map { (availabilityState, placementArea) ->
      when (availabilityState) {
        is RegistryBasedLogpointScopeProvider.AvailabilityState.Disabled -> null
        is RegistryBasedLogpointScopeProvider.AvailabilityState.Enabled -> {
          // Being enabled is not enough on its own: without a hit area the emitted value is still
          // null.
          placementArea.hitArea?.let { createConfiguration(editor, it) }
        }
      }
    }
  }

  internal fun createConfiguration(editor: Editor, hitArea: InterLineBreakpointHitArea): InterLineBreakpointConfiguration? {
    // Mirrors the guard in getConfiguration; the project is needed below by the isAvailable check.
    val project = editor.project ?: return null
    val animator = getOrCreateAnimator(editor)

    val icon = AllIcons.Debugger.Db_no_suspend_breakpoint
    // A line is offered only when breakpoints go on line numbers and no inter-line breakpoint
    // exists there yet, so a second logpoint cannot be added to the same gap.
    return InterLineBreakpointConfiguration(
      /* icon = */ IconUtil.scale(icon, editor.gutter as? EditorGutterComponentEx, 0.75f),
      /* tooltip = */ XLogpointFrontendBundle.message("xdebugger.logpoints.add.tooltip"),
      /* breakpointProperties = */ InterLineBreakpointProperties(true),
      /* animator = */ animator,
      /* hitArea = */ hitArea,
      /* isAvailable = */ { line ->
        EditorUtil.isBreakPointsOnLineNumbers() && XBreakpointUIUtil.findBreakpoint(project, editor.document, line, XLineBreakpointVerticalPlacement.INTER_LINE) == null
      })
  }

  private fun getOrCreateAnimator(editor: Editor): InterLineShiftAnimator? {
    // Editors whose gutter is not an EditorGutterComponentEx get no animator, and the
    // configuration carries null.
    val gutter = editor.gutter as? EditorGutterComponentEx ?: return null
    // The safe cast treats a missing property, or one of another type, as absent, so a fresh
    // animator is created and stored in that case.
    var animator = gutter.getClientProperty(ANIMATOR_KEY) as? InterLineShiftAnimationImpl
    if (animator == null) {
      animator = InterLineShiftAnimationImpl(gutter)
      gutter.putClientProperty(ANIMATOR_KEY, animator)
    }
    return animator
  }
}
