// Stand-in for the host IDE's text attributes; holds only what this project calls.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes {
  private Color myForegroundColor;
  private Color myBackgroundColor;
  private Color myEffectColor;
  private EffectType myEffectType;
  private int myFontType;

  public TextAttributes() { }

  /**
   * Foreground, background and font type are stored without getters here, unlike the real
   * TextAttributes.
   */
  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    myForegroundColor = foregroundColor;
    myBackgroundColor = backgroundColor;
    myEffectColor = effectColor;
    myEffectType = effectType;
    myFontType = fontType;
  }

  public Color getEffectColor() {
    return myEffectColor;
  }

  public void setEffectColor(Color effectColor) {
    myEffectColor = effectColor;
  }

  public EffectType getEffectType() {
    return myEffectType;
  }

  public void setEffectType(EffectType effectType) {
    myEffectType = effectType;
  }
}
