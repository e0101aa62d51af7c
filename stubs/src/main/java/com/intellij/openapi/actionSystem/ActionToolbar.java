// Stand-in for the host IDE's action toolbar; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy;

import javax.swing.JComponent;
import java.awt.Dimension;

public interface ActionToolbar {
  Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);

  JComponent getComponent();

  JComponent getTargetComponent();

  void setTargetComponent(JComponent component);

  ToolbarLayoutStrategy getLayoutStrategy();

  void setLayoutStrategy(ToolbarLayoutStrategy strategy);
}
