// Stand-in for the host IDE's extension point name; holds only what this project calls.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Extensions come from the plugin descriptors, each created once; tests may add their own. */
public final class ExtensionPointName<T> {
  private static final Map<String, List<Object>> ourExtensions = new ConcurrentHashMap<>();

  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return myName;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return new ArrayList<>((List<T>)extensions());
  }

  /** Adds an extension until the disposable is disposed. */
  public void registerExtension(T extension, Disposable parentDisposable) {
    List<Object> extensions = extensions();
    extensions.add(extension);
    Disposer.register(parentDisposable, () -> extensions.remove(extension));
  }

  private List<Object> extensions() {
    return ourExtensions.computeIfAbsent(myName, name -> {
      List<Object> result = new java.util.concurrent.CopyOnWriteArrayList<>();
      for (String className : PluginManagerCore.getExtensionClassNames(name)) result.add(PluginManagerCore.instantiate(className));
      return result;
    });
  }
}
