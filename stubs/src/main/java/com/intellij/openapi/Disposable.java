// Stand-in for the host IDE's disposable objects; holds only what this project calls.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
