// Stand-in for the host IDE's side view of a data grid; holds only what this project calls.
package com.intellij.database.datagrid;

import javax.swing.JComponent;

public interface RemovableView {
  JComponent getViewComponent();

  void onRemoved();
}
