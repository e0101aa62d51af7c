// Stand-in for the host IDE's remote UI transfer hints; holds only what this project calls.
package com.intellij.ui;

import javax.swing.JComponent;

public final class RemoteTransferUIManager {
  private RemoteTransferUIManager() { }

  /** Marks an inlay component that takes the focus when shown on a remote client; locally a marker only. */
  public static void markFocusOnShowForInlay(JComponent component) {
    component.putClientProperty("remote.inlay.focus.on.show", Boolean.TRUE);
  }
}
