// Stand-in for the host IDE's code insight colour keys; holds only what this project calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

public interface CodeInsightColors {
  TextAttributesKey ERRORS_ATTRIBUTES = TextAttributesKey.createTextAttributesKey(
    "ERRORS_ATTRIBUTES", new TextAttributes(null, null, Color.RED, EffectType.WAVE_UNDERSCORE, Font.PLAIN));
}
