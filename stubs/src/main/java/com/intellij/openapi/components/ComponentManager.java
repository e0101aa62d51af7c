// Stand-in for the host IDE's component manager; holds only what this project calls.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(Class<T> serviceClass);
}
