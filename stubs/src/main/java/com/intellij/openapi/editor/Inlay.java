// Stand-in for the host IDE's inlay; holds only what this project calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

import java.awt.Rectangle;

public interface Inlay<R> extends Disposable {
  int getOffset();

  boolean isValid();

  Rectangle getBounds();

  R getRenderer();

  void update();
}
