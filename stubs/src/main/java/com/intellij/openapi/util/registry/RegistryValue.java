// Stand-in for the host IDE's registry value; holds only what this project calls.
package com.intellij.openapi.util.registry;

import com.intellij.ide.plugins.PluginManagerCore;

/** Options are written "[A|B*|C]", the starred one selected. */
public class RegistryValue {
  private final String myKey;
  private volatile String myValue;

  RegistryValue(String key) {
    myKey = key;
    myValue = PluginManagerCore.getRegistryDefaults().get(key);
  }

  public String getKey() {
    return myKey;
  }

  boolean isDefined() {
    return myValue != null;
  }

  public String asString() {
    if (myValue == null) throw Registry.missing(myKey);
    return myValue;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(asString().trim());
  }

  public int asInteger() {
    return Integer.parseInt(asString().trim());
  }

  public String getSelectedOption() {
    if (myValue == null || !myValue.startsWith("[")) return null;
    for (String option : myValue.substring(1, myValue.length() - 1).split("\\|")) {
      if (option.endsWith("*")) return option.substring(0, option.length() - 1);
    }
    return null;
  }

  public void setSelectedOption(String selected) {
    String[] options = asString().substring(1, myValue.length() - 1).replace("*", "").split("\\|");
    StringBuilder value = new StringBuilder("[");
    for (String option : options) {
      if (value.length() > 1) value.append('|');
      value.append(option).append(option.equals(selected) ? "*" : "");
    }
    myValue = value.append(']').toString();
  }

  public void setValue(String value) {
    myValue = value;
  }

  public void setValue(boolean value) {
    setValue(String.valueOf(value));
  }

  @Override
  public String toString() {
    return myKey + "=" + myValue;
  }
}
