// Stand-in for the host IDE's component inlay renderer; holds only what this project calls.
package com.intellij.openapi.editor;

import javax.swing.JComponent;

public class ComponentInlayRenderer<T extends JComponent> {
  private final T myComponent;
  private final ComponentInlayAlignment myAlignment;

  public ComponentInlayRenderer(T component, ComponentInlayAlignment alignment) {
    myComponent = component;
    myAlignment = alignment;
  }

  public T getComponent() {
    return myComponent;
  }

  public ComponentInlayAlignment getAlignment() {
    return myAlignment;
  }
}
