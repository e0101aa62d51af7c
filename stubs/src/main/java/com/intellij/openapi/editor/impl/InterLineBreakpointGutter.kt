// Stand-in for the host IDE's inter-line breakpoint gutter support; holds only what this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.platform.debugger.impl.shared.proxy.XDebugManagerProxy
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointTypeProxy
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/**
 * Hovering the gutter near a line border offers the configured inter-line breakpoint there: the
 * animator opens the border, the icon and tooltip show, and a click puts the breakpoint.
 */
class InterLineBreakpointGutter(private val editor: EditorEx, private val gutter: JComponent, private val lineY: (Int) -> Int) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  private val configurations = mutableMapOf<String, InterLineBreakpointConfiguration?>()
  private var hovered: Pair<InterLineBreakpointConfiguration, Int>? = null

  init {
    for (provider in InterLineBreakpointConfigurationProvider.EP_NAME.extensionList) {
      scope.launch { provider.getConfiguration(editor).collect { configurations[provider.uniqueId] = it } }
    }
    val mouse = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = hover(e.y)
      override fun mouseExited(e: MouseEvent) = hover(null)
      override fun mouseClicked(e: MouseEvent) = click()
    }
    gutter.addMouseListener(mouse)
    gutter.addMouseMotionListener(mouse)
  }

  fun dispose() = scope.cancel()

  /** The line below the border the mouse is near, with the configuration offering it. */
  private fun borderAt(y: Int): Pair<InterLineBreakpointConfiguration, Int>? {
    val document = editor.document
    val lineHeight = (lineY(1) - lineY(0)).coerceAtLeast(1)
    val line = (1 until document.lineCount).minByOrNull { abs(lineY(it) - y) } ?: return null
    return configurations.values.filterNotNull().firstOrNull {
      abs(lineY(line) - y) <= it.hitArea.fraction * lineHeight && it.isAvailable(line)
    }?.let { it to line }
  }

  private fun hover(y: Int?) {
    val border = y?.let(::borderAt)
    if (border == hovered) return
    hovered?.first?.animator?.stopShift()
    hovered = border
    border?.let { (configuration, line) -> configuration.animator?.startShift(line) }
    gutter.toolTipText = border?.first?.tooltip
    gutter.repaint()
  }

  private fun click() {
    val (configuration, line) = hovered ?: return
    val project = editor.project ?: return
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    val suspendPolicy = if (configuration.breakpointProperties.isNoSuspend) SuspendPolicy.NONE else SuspendPolicy.ALL
    hover(null)
    XDebugManagerProxy.getInstance().getBreakpointManagerProxy(project)
      .addLineBreakpoint(XLineBreakpointTypeProxy.LINE, file, line, XLineBreakpointVerticalPlacement.INTER_LINE, suspendPolicy)
  }

  /** How far the animation moves the line down. */
  fun shiftFor(line: Int): Int = hovered?.first?.animator?.shiftFor(line) ?: 0

  /** The icon of the hovered border, drawn over it. */
  fun paint(g: Graphics) {
    val (configuration, line) = hovered ?: return
    val icon = configuration.icon
    icon.paintIcon(gutter, g, gutter.width - icon.iconWidth - 2, lineY(line) - icon.iconHeight / 2)
  }
}
