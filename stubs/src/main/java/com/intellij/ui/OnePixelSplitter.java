// Stand-in for the host IDE's splitter; holds only what this project calls.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

/** Shows both components side by side, or the one that is set alone. */
public class OnePixelSplitter extends JPanel {
  private final float myProportion;
  private JComponent myFirstComponent;
  private JComponent mySecondComponent;

  /**
   * The key is ignored, so the proportion is neither restored nor saved, unlike the IDE's
   * splitter, which keeps it under that key.
   */
  public OnePixelSplitter(String proportionKey, float defaultProportion) {
    super(new BorderLayout());
    myProportion = defaultProportion;
  }

  public JComponent getFirstComponent() {
    return myFirstComponent;
  }

  public void setFirstComponent(JComponent component) {
    myFirstComponent = component;
    relayout();
  }

  public JComponent getSecondComponent() {
    return mySecondComponent;
  }

  public void setSecondComponent(JComponent component) {
    mySecondComponent = component;
    relayout();
  }

  private void relayout() {
    removeAll();
    if (myFirstComponent != null && mySecondComponent != null) {
      JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myFirstComponent, mySecondComponent);
      pane.setDividerSize(1);
      pane.setResizeWeight(myProportion);
      add(pane, BorderLayout.CENTER);
    }
    else if (myFirstComponent != null || mySecondComponent != null) {
      add(myFirstComponent != null ? myFirstComponent : mySecondComponent, BorderLayout.CENTER);
    }
  }
}
