// Stand-in for the host IDE's action presentation; holds only what this project calls.
package com.intellij.openapi.actionSystem;

public class Presentation {
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
