// Stand-in for the host IDE's plugin loading (reads every META-INF/plugin.xml on the class path); holds only what this project calls.
package com.intellij.ide.plugins;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginManagerCore {
  private static Map<String, String> ourRegistryDefaults;
  private static Map<String, List<String>> ourExtensions;
  private static Map<String, List<String>> ourListeners;
  private static Map<String, List<String>> ourEditorActionHandlers;
  private static Map<String, String> ourActions;

  private PluginManagerCore() { }

  /** Registry key to its default value, from the registryKey extensions. */
  public static synchronized Map<String, String> getRegistryDefaults() {
    load();
    return ourRegistryDefaults;
  }

  /** Implementation class names of an extension point, in declaration order. */
  public static synchronized List<String> getExtensionClassNames(String extensionPointName) {
    load();
    return ourExtensions.getOrDefault(extensionPointName, Collections.emptyList());
  }

  /** Listener class names registered for a topic (the listener interface's name). */
  public static synchronized List<String> getListenerClassNames(String topic) {
    load();
    return ourListeners.getOrDefault(topic, Collections.emptyList());
  }

  /** Classes of the editorActionHandler extensions for an editor action, each wrapping the one before. */
  public static synchronized List<String> getEditorActionHandlerClassNames(String actionId) {
    load();
    return ourEditorActionHandlers.getOrDefault(actionId, Collections.emptyList());
  }

  /** The class name of the action registered under this id, or null. */
  public static synchronized String getActionClassName(String actionId) {
    load();
    return ourActions.get(actionId);
  }

  private static void load() {
    if (ourExtensions != null) return;
    ourRegistryDefaults = new HashMap<>();
    ourExtensions = new LinkedHashMap<>();
    ourListeners = new HashMap<>();
    ourEditorActionHandlers = new HashMap<>();
    ourActions = new HashMap<>();
    try {
      // Only each top-level plugin.xml is read. The xi:include files and the config files of
      // optional dependencies, which the IDE also loads, are never opened here.
      Enumeration<URL> descriptors = PluginManagerCore.class.getClassLoader().getResources("META-INF/plugin.xml");
      while (descriptors.hasMoreElements()) {
        URL url = descriptors.nextElement();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
        for (Element section : children(root)) {
          if (section.getTagName().equals("extensions")) {
            String ns = section.getAttribute("defaultExtensionNs");
            for (Element extension : children(section)) readExtension(ns, extension);
          }
          else if (section.getTagName().equals("actions")) {
            for (Element action : children(section)) {
              if (action.getTagName().equals("action")) ourActions.put(action.getAttribute("id"), action.getAttribute("class"));
            }
          }
          else if (section.getTagName().endsWith("isteners")) {
            for (Element listener : children(section)) {
              ourListeners.computeIfAbsent(listener.getAttribute("topic"), t -> new ArrayList<>()).add(listener.getAttribute("class"));
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read plugin descriptors", e);
    }
  }

  private static void readExtension(String ns, Element extension) {
    String tag = extension.getTagName();
    if (tag.equals("registryKey")) {
      ourRegistryDefaults.put(extension.getAttribute("key"), extension.getAttribute("defaultValue"));
      return;
    }
    if (tag.equals("editorActionHandler")) {
      ourEditorActionHandlers.computeIfAbsent(extension.getAttribute("action"), a -> new ArrayList<>()).add(extension.getAttribute("implementationClass"));
      return;
    }
    String implementation = extension.getAttribute("implementation");
    if (implementation.isEmpty()) implementation = extension.getAttribute("implementationClass");
    if (implementation.isEmpty()) implementation = extension.getAttribute("serviceImplementation");
    if (implementation.isEmpty()) return;
    String name = ns.isEmpty() ? tag : ns + "." + tag;
    ourExtensions.computeIfAbsent(name, n -> new ArrayList<>()).add(implementation);
  }

  private static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) result.add((Element)node);
    }
    return result;
  }

  /** Creates an extension or listener: a Kotlin object's instance, or a new instance given the first arguments its constructor takes. */
  public static Object instantiate(String className, Object... args) {
    try {
      Class<?> aClass = Class.forName(className, true, PluginManagerCore.class.getClassLoader());
      try {
        return aClass.getField("INSTANCE").get(null);
      }
      catch (NoSuchFieldException e) {
        // A constructor is picked by parameter count alone, trying the most arguments first, and
        // the leading arguments are passed in order with no type match. The IDE matches
        // constructor parameters by type.
        for (int count = args.length; count >= 0; count--) {
          for (java.lang.reflect.Constructor<?> constructor : aClass.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != count) continue;
            constructor.setAccessible(true);
            return constructor.newInstance(java.util.Arrays.copyOf(args, count));
          }
        }
        throw new NoSuchMethodException(className + " has no suitable constructor");
      }
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }
}
