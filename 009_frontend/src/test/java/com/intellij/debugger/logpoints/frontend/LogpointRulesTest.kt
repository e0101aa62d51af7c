/*
 * Checks the logpoint rules beneath the prompt: caret and column helpers, the registry-driven
 * scope provider, the gutter configuration offered between lines, which breakpoints are placed
 * between lines, the inlay width, the panel background, and hovering and clicking in the gutter.
 * Registry keys changed here are reset by the fixture's tearDown. EditorUtil's
 * breakpoints-on-line-numbers setting is restored after each test.
 */
package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.debugger.impl.rpc.XBreakpointId
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointTypeProxy
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import java.awt.Dimension
import java.awt.event.MouseEvent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import com.intellij.xdebugger.impl.XSourcePositionImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogpointRulesTest : LogpointFixture() {
  private val enabled = Registry.get("xdebugger.logpoints.enabled")
  private val area = Registry.get("xdebugger.logpoints.suggestion.area")
  private val scopeProvider get() = RegistryBasedLogpointScopeProvider.getInstance(project)

  @AfterEach
  fun restoreLineNumbers() = EditorUtil.setBreakPointsOnLineNumbers(true)

  /**
   * Adds a LINE-type breakpoint directly, inter-line and non-suspending by default, without going
   * through the toggle action.
   */
  private fun logpoint(line: Int, suspendPolicy: SuspendPolicy = SuspendPolicy.NONE) =
    manager.addLineBreakpoint(XLineBreakpointTypeProxy.LINE, file, line, XLineBreakpointVerticalPlacement.INTER_LINE, suspendPolicy)

  @Test
  fun `line positions are clamped and measured from the first non-blank character`() {
    assertEquals(ClampedCaretTarget(2, 3), clampedCaretTarget(DocumentImpl("a\nbb\nabc"), 10, 99))
    assertEquals(4, firstNonWhitespaceColumn(DocumentImpl("    foo"), 0))
    assertEquals(3, firstNonWhitespaceColumn(DocumentImpl("   "), 0))
    assertEquals(0, firstNonWhitespaceColumn(DocumentImpl("foo"), 7))
    // Recreation is required for a null offset, an offset past the document end, or an offset on
    // another line. An offset at column 4 of the breakpoint line keeps the inlay.
    assertTrue(shouldRecreateInlayForBreakpointLine(document, 2, null))
    assertTrue(shouldRecreateInlayForBreakpointLine(document, 2, document.textLength + 1))
    assertFalse(shouldRecreateInlayForBreakpointLine(document, 2, document.getLineStartOffset(2) + 4))
    assertTrue(shouldRecreateInlayForBreakpointLine(document, 2, 0))
  }

  @Test
  fun `turning logpoints off in the registry cancels their scope, turning them on makes a new one`() {
    // The registry flow's first value replaces the scope made at start, which ends with it.
    val serviceScope = CoroutineScope(SupervisorJob())
    RegistryBasedLogpointScopeProvider(serviceScope)
    // A fixed 200 ms wait gives the provider time to collect the first registry value.
    Thread.sleep(200)
    assertEquals(1, serviceScope.coroutineContext.job.children.count { it !is CoroutineScope })
    serviceScope.cancel()

    val initial = scopeProvider.stateFlow.value.availabilityState as RegistryBasedLogpointScopeProvider.AvailabilityState.Enabled
    // Selecting LARGE shows up at once in the state flow, and an unknown value falls back to
    // MEDIUM.
    area.setSelectedOption("LARGE")
    assertEquals(XLogpointSuggestionArea.LARGE, scopeProvider.stateFlow.value.suggestionArea)
    area.setValue("bogus")
    assertEquals(XLogpointSuggestionArea.MEDIUM, scopeProvider.stateFlow.value.suggestionArea)

    // Disabling cancels the scope of the earlier Enabled state and clears registryBoundScope.
    // Enabling again must yield a new active scope.
    enabled.setValue("false")
    waitFor("disabled") { scopeProvider.stateFlow.value.availabilityState == RegistryBasedLogpointScopeProvider.AvailabilityState.Disabled }
    assertFalse(initial.scope.isActive)
    assertNull(scopeProvider.registryBoundScope)

    enabled.setValue("true")
    waitFor("enabled") { scopeProvider.stateFlow.value.availabilityState is RegistryBasedLogpointScopeProvider.AvailabilityState.Enabled }
    assertTrue(scopeProvider.registryBoundScope!!.isActive)
  }

  @Test
  fun `the gutter is offered a logpoint between lines that have none, while logpoints and suggestions are on`() = runBlocking {
    val provider = XLogpointInterLineConfigurationProvider()
    // The configuration is a flow, and first() takes its current value, which is null when nothing
    // should be offered.
    val configuration = provider.getConfiguration(editor).first()!!
    assertEquals("Add logpoint", configuration.tooltip)
    // A second request shares the same animator object.
    assertSame(configuration.animator, provider.getConfiguration(editor).first()!!.animator)
    assertTrue(configuration.isAvailable(3))
    logpoint(3)
    assertFalse(configuration.isAvailable(3))
    EditorUtil.setBreakPointsOnLineNumbers(false)
    assertFalse(configuration.isAvailable(2))

    // Area NONE and disabled logpoints each give a null configuration. An editor without a project
    // gets a flow that emits no value at all.
    area.setSelectedOption("NONE")
    assertNull(provider.getConfiguration(editor).first())
    area.setSelectedOption("MEDIUM")
    enabled.setValue("false")
    waitFor("disabled") { scopeProvider.stateFlow.value.availabilityState == RegistryBasedLogpointScopeProvider.AvailabilityState.Disabled }
    assertNull(provider.getConfiguration(editor).first())
    val noProjectEditor = edt { EditorFactory.getInstance().createEditor(document, null) }
    assertTrue(provider.getConfiguration(noProjectEditor).toList().isEmpty())
  }

  @Test
  fun `only a lone non-suspending line breakpoint is placed between lines`() {
    // Each check below breaks one condition: a non-suspending line breakpoint, breakpoints on line
    // numbers, no other logpoint at the same position, and logpoints enabled. Any one broken gives
    // false.
    val detector = XLogpointInterLinePlacementDetector()
    val logpoint = logpoint(3)
    assertTrue(detector.shouldBePlacedBetweenLines(logpoint))
    assertFalse(detector.shouldBePlacedBetweenLines(logpoint(1, SuspendPolicy.ALL)))
    // A bare XBreakpointProxy that is not a line breakpoint is rejected, even with
    // SuspendPolicy.NONE.
    assertFalse(detector.shouldBePlacedBetweenLines(object : XBreakpointProxy {
      override fun getId() = XBreakpointId(-1)
      override fun getProject(): Project = this@LogpointRulesTest.project
      override fun getSuspendPolicy() = SuspendPolicy.NONE
    }))
    EditorUtil.setBreakPointsOnLineNumbers(false)
    assertFalse(detector.shouldBePlacedBetweenLines(logpoint))
    EditorUtil.setBreakPointsOnLineNumbers(true)

    assertFalse(XLogpointInterLineBreakpoints.hasLogpointAtSamePosition(logpoint))
    logpoint(3)
    assertTrue(XLogpointInterLineBreakpoints.hasLogpointAtSamePosition(logpoint))
    assertFalse(detector.shouldBePlacedBetweenLines(logpoint))

    enabled.setValue("false")
    waitFor("disabled") { scopeProvider.stateFlow.value.availabilityState == RegistryBasedLogpointScopeProvider.AvailabilityState.Disabled }
    assertFalse(detector.shouldBePlacedBetweenLines(logpoint(0)))
  }

  @Test
  fun `the inlay is at most 500 wide, at least 200, and narrows to the space right of the code`() {
    // The content prefers 300 by 40, the host gutter is made 60 wide and the vertical scroll bar
    // 15.
    val content = JPanel().apply { preferredSize = Dimension(300, 40) }
    val position = MutableStateFlow(XSourcePositionImpl.createByOffset(file, document.getLineStartOffset(2))!!)
    val layout = XLogpointInlayLayoutManager(editor, content, position)
    val parent = JPanel(null)
    val x = editor.offsetToXY(document.getLineStartOffset(2) + 4).x
    edt {
      editor.gutterComponentEx.setSize(60, 100)
      editor.scrollPane.verticalScrollBar.setSize(15, 100)
    }
    fun widthAt(componentWidth: Int): Int = edt {
      editor.component.setSize(componentWidth, 600)
      layout.layoutContainer(parent)
      content.width
    }
    val narrowed = widthAt(600)
    // At editor width 600 the width is the space right of the code: 600 − gutter 60 − x − scroll
    // bar 15 − 8. That value must lie strictly between the limits.
    assertEquals(600 - 60 - x - 15 - 8, narrowed)
    assertTrue(narrowed in 201..499)
    // A 2000-wide editor caps the width at 500, and a 300-wide one floors it at 200. The preferred
    // size is 500 by 48 for content that prefers a height of 40.
    assertEquals(500, widthAt(2000))
    assertEquals(200, widthAt(300))
    assertEquals(Dimension(500, 48), layout.preferredLayoutSize(parent))
  }

  @Test
  fun `the prompt panel takes the editor background on a look-and-feel change`() {
    val panel = XLogpointEditorPanel()
    // After the background is cleared, updateUI must set it to the global scheme's default
    // background.
    panel.background = null
    panel.updateUI()
    assertEquals(EditorColorsManager.getInstance().globalScheme.defaultBackground, panel.background)
  }

  @Test
  fun `hovering a line border in the gutter opens it for a logpoint, and a click puts one there`() {
    val gutter = editor.gutterComponentEx
    val y = editor.offsetToXY(document.getLineStartOffset(3)).y
    fun mouse(id: Int) = edt {
      // Events go straight to the gutter's listeners at x = 5 with a click count of 1.
      val event = MouseEvent(gutter, id, 0, 0, 5, y, 1, false)
      if (id == MouseEvent.MOUSE_MOVED) gutter.mouseMotionListeners.forEach { it.mouseMoved(event) }
      else gutter.mouseListeners.forEach { it.mouseClicked(event) }
    }
    // The move is sent again on each poll until the gutter shows the "Add logpoint" tooltip.
    waitFor("logpoint offered") {
      mouse(MouseEvent.MOUSE_MOVED)
      gutter.toolTipText == "Add logpoint"
    }
    val animator = edt { gutter.getClientProperty(ANIMATOR_KEY) as InterLineShiftAnimationImpl }
    waitFor("border opened") { animator.shiftFor(3) == 6 }
    assertEquals(0, edt { animator.shiftFor(2) })

    mouse(MouseEvent.MOUSE_CLICKED)
    val logpoint = manager.allBreakpoints.single()
    assertEquals(3, logpoint.line)
    assertEquals(XLineBreakpointVerticalPlacement.INTER_LINE, logpoint.verticalPlacement)
    assertEquals(SuspendPolicy.NONE, logpoint.suspendPolicy)
    waitFor("border closed") { animator.shiftFor(3) == 0 }
  }
}
