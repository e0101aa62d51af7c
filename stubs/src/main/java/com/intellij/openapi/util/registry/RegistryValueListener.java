// Stand-in for the host IDE's registry value listener; holds only what this project calls.
package com.intellij.openapi.util.registry;

public interface RegistryValueListener {
  default void beforeValueChanged(RegistryValue value) { }

  default void afterValueChanged(RegistryValue value) { }
}
