// Stand-in for the host IDE's inter-line breakpoint configuration; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import kotlin.jvm.functions.Function1;

import javax.swing.Icon;

public class InterLineBreakpointConfiguration {
  private final Icon myIcon;
  private final String myTooltip;
  private final InterLineBreakpointProperties myBreakpointProperties;
  private final InterLineShiftAnimator myAnimator;
  private final InterLineBreakpointHitArea myHitArea;
  private final Function1<? super Integer, Boolean> myIsAvailable;

  public InterLineBreakpointConfiguration(Icon icon, String tooltip, InterLineBreakpointProperties breakpointProperties,
                                          InterLineShiftAnimator animator, InterLineBreakpointHitArea hitArea,
                                          Function1<? super Integer, Boolean> isAvailable) {
    myIcon = icon;
    myTooltip = tooltip;
    myBreakpointProperties = breakpointProperties;
    myAnimator = animator;
    myHitArea = hitArea;
    myIsAvailable = isAvailable;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public InterLineBreakpointProperties getBreakpointProperties() {
    return myBreakpointProperties;
  }

  public InterLineShiftAnimator getAnimator() {
    return myAnimator;
  }

  public InterLineBreakpointHitArea getHitArea() {
    return myHitArea;
  }

  /** Whether a breakpoint may go above the line. */
  public boolean isAvailable(int line) {
    return myIsAvailable.invoke(line);
  }
}
