// Stand-in for the host IDE's inlay properties; holds only what this project calls.
package com.intellij.openapi.editor;

public class InlayProperties {
  private boolean myShowAbove;
  private boolean myShowWhenFolded;

  public InlayProperties showAbove(boolean showAbove) {
    myShowAbove = showAbove;
    return this;
  }

  public InlayProperties showWhenFolded(boolean showWhenFolded) {
    myShowWhenFolded = showWhenFolded;
    return this;
  }

  public boolean isShownAbove() {
    return myShowAbove;
  }

  public boolean isShownWhenFolded() {
    return myShowWhenFolded;
  }
}
