// Stand-in for the host IDE's application mode; holds only what this project calls.
package com.intellij.idea;

public final class AppMode {
  private AppMode() { }

  /** This process never serves a remote client. */
  public static boolean isRemoteDevHost() {
    return false;
  }
}
