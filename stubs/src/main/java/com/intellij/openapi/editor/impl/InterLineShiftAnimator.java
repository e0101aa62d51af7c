// Stand-in for the host IDE's inter-line shift animator; holds only what this project calls.
package com.intellij.openapi.editor.impl;

/** Moves the gutter's lines apart at a hovered line border. */
public interface InterLineShiftAnimator {
  /** Opens the border above the line. */
  void startShift(int line);

  void stopShift();

  /** How far down the line is drawn now, in pixels. */
  int shiftFor(int line);
}
