// Stand-in for the host IDE's coloured text container; holds only what this project calls.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);
}
