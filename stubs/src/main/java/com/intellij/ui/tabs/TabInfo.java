// Stand-in for the host IDE's tab description; holds only what this project calls.
package com.intellij.ui.tabs;

import javax.swing.JComponent;

public class TabInfo {
  private final JComponent component;
  private String text = "";

  public TabInfo(JComponent component) {
    this.component = component;
  }

  public TabInfo setText(String text) {
    this.text = text;
    return this;
  }

  public String getText() {
    return text;
  }

  public JComponent getComponent() {
    return component;
  }
}
