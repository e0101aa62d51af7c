// Stand-in for the host IDE's registry value; holds only what this project calls.
package com.intellij.openapi.util.registry;

import com.intellij.ide.plugins.PluginManagerCore;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Options are written "[A|B*|C]", the starred one selected. */
public class RegistryValue {
  private final String myKey;
  private volatile String myValue;
  private final List<RegistryValueListener> myListeners = new CopyOnWriteArrayList<>();
  private final MutableStateFlow<String> myValueFlow;

  RegistryValue(String key) {
    myKey = key;
    myValue = PluginManagerCore.getRegistryDefaults().get(key);
    myValueFlow = StateFlowKt.MutableStateFlow(myValue);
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
    setValue(value.append(']').toString());
  }

  /** Tells the listeners, before and after. */
  public void setValue(String value) {
    for (RegistryValueListener listener : myListeners) listener.beforeValueChanged(this);
    myValue = value;
    myValueFlow.setValue(value);
    for (RegistryValueListener listener : myListeners) listener.afterValueChanged(this);
  }

  /** The listener is removed when the scope ends. */
  public void addListener(RegistryValueListener listener, CoroutineScope scope) {
    myListeners.add(listener);
    Job job = scope.getCoroutineContext().get(Job.Key);
    if (job != null) job.invokeOnCompletion(e -> { myListeners.remove(listener); return kotlin.Unit.INSTANCE; });
  }

  /** The current value, then each change. */
  public Flow<Boolean> asBooleanFlow() {
    return RegistryValueFlowsKt.booleanFlow(myValueFlow);
  }

  public void setValue(boolean value) {
    setValue(String.valueOf(value));
  }

  @Override
  public String toString() {
    return myKey + "=" + myValue;
  }
}
