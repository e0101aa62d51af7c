// Stand-in for the host IDE's registry; holds only what this project calls.
package com.intellij.openapi.util.registry;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/** Values start at the defaults that the plugin descriptors declare. */
public final class Registry {
  private static final Map<String, RegistryValue> ourValues = new ConcurrentHashMap<>();

  private Registry() { }

  public static RegistryValue get(String key) {
    return ourValues.computeIfAbsent(key, RegistryValue::new);
  }

  public static boolean is(String key) {
    return get(key).asBoolean();
  }

  public static boolean is(String key, boolean defaultValue) {
    RegistryValue value = get(key);
    return value.isDefined() ? value.asBoolean() : defaultValue;
  }

  public static int intValue(String key) {
    return get(key).asInteger();
  }

  public static int intValue(String key, int defaultValue) {
    RegistryValue value = get(key);
    try {
      return value.isDefined() ? value.asInteger() : defaultValue;
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  static MissingResourceException missing(String key) {
    return new MissingResourceException("Registry key " + key + " is not defined", Registry.class.getName(), key);
  }
}
