// Stand-in for the host IDE's text effect type; holds only what this project calls.
package com.intellij.openapi.editor.markup;

public enum EffectType {
  LINE_UNDERSCORE, WAVE_UNDERSCORE, BOLD_DOTTED_LINE
}
