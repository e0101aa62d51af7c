// Stand-in for the host IDE's text attributes key; holds only what this project calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public final class TextAttributesKey {
  private final String myName;
  private final TextAttributes myDefaultAttributes;

  private TextAttributesKey(String name, TextAttributes defaultAttributes) {
    myName = name;
    myDefaultAttributes = defaultAttributes;
  }

  /**
   * Each call makes a new key; the IDE shares one key per name.
   */
  public static TextAttributesKey createTextAttributesKey(String name, TextAttributes defaultAttributes) {
    return new TextAttributesKey(name, defaultAttributes);
  }

  public TextAttributes getDefaultAttributes() {
    return myDefaultAttributes;
  }

  @Override
  public String toString() {
    return myName;
  }
}
