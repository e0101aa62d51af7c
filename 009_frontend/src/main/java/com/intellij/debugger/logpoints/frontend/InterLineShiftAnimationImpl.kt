package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.InterLineShiftAnimator
import com.intellij.util.ui.JBUI
import javax.swing.Timer
import kotlin.math.roundToInt

private const val MAX_SHIFT = 6
private const val STEPS = 8
private const val TICK_MS = 15

/**
 * Moves the lines at and below a hovered line border apart, so the gutter can show where a
 * logpoint would go. One instance per gutter.
 */
internal class InterLineShiftAnimationImpl(private val gutter: EditorGutterComponentEx) : InterLineShiftAnimator {
  private var line = -1
  private var step = 0
  private var targetStep = 0
  private val timer = Timer(TICK_MS) { tick() }

  override fun startShift(line: Int) {
    if (this.line != line) step = 0
    this.line = line
    targetStep = STEPS
    timer.start()
  }

  override fun stopShift() {
    targetStep = 0
    timer.start()
  }

  override fun shiftFor(line: Int): Int =
    if (this.line in 0..line) (JBUI.scale(MAX_SHIFT) * step.toFloat() / STEPS).roundToInt() else 0

  private fun tick() {
    step += if (targetStep > step) 1 else if (targetStep < step) -1 else 0
    gutter.repaint()
    if (step == targetStep) {
      timer.stop()
      if (step == 0) line = -1
    }
  }
}
