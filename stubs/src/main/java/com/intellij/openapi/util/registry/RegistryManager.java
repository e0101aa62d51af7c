// Stand-in for the host IDE's registry manager; holds only what this project calls.
package com.intellij.openapi.util.registry;

public final class RegistryManager {
  private static final RegistryManager ourInstance = new RegistryManager();

  public static RegistryManager getInstance() {
    return ourInstance;
  }

  public RegistryValue get(String key) {
    return Registry.get(key);
  }

  public int intValue(String key, int defaultValue) {
    return Registry.intValue(key, defaultValue);
  }

  public String stringValue(String key) {
    RegistryValue value = Registry.get(key);
    return value.isDefined() ? value.asString() : null;
  }
}
