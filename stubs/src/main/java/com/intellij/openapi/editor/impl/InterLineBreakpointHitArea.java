// Stand-in for the host IDE's inter-line breakpoint hit area; holds only what this project calls.
package com.intellij.openapi.editor.impl;

/** How near a line border, as a part of the line height, the mouse offers an inter-line breakpoint. */
public class InterLineBreakpointHitArea {
  private final float myFraction;

  public InterLineBreakpointHitArea(float fraction) {
    myFraction = fraction;
  }

  public float getFraction() {
    return myFraction;
  }
}
