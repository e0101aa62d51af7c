// Stand-in for the host IDE's data context; holds only what this project calls.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  DataContext EMPTY_CONTEXT = dataId -> null;

  Object getData(String dataId);

  @SuppressWarnings("unchecked")
  default <T> T getData(DataKey<T> key) {
    return (T)getData(key.getName());
  }
}
