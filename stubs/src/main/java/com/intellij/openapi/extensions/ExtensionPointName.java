// Stand-in for the host IDE's extension point name; holds only what this project calls.
package com.intellij.openapi.extensions;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extensions are read from every META-INF/plugin.xml on the class path: each child of an
 * {@code <extensions defaultExtensionNs="ns">} element named {@code tag} belongs to the point
 * {@code ns.tag}, and its {@code implementation} class is created once, in file order.
 */
public final class ExtensionPointName<T> {
  private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();
  private final String name;

  private ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)EXTENSIONS.computeIfAbsent(name, ExtensionPointName::load);
  }

  private static List<Object> load(String pointName) {
    List<Object> result = new ArrayList<>();
    try {
      ClassLoader loader = ExtensionPointName.class.getClassLoader();
      Enumeration<URL> descriptors = loader.getResources("META-INF/plugin.xml");
      while (descriptors.hasMoreElements()) {
        Element root;
        try (InputStream in = descriptors.nextElement().openStream()) {
          root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (!(n instanceof Element) || !"extensions".equals(n.getNodeName())) continue;
          String ns = ((Element)n).getAttribute("defaultExtensionNs");
          for (Node e = n.getFirstChild(); e != null; e = e.getNextSibling()) {
            if (e instanceof Element && pointName.equals(ns + "." + e.getNodeName())) {
              result.add(instantiate(loader.loadClass(((Element)e).getAttribute("implementation"))));
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot load extensions of " + pointName, e);
    }
    return Collections.unmodifiableList(result);
  }

  private static Object instantiate(Class<?> cl) throws ReflectiveOperationException {
    try {
      return cl.getField("INSTANCE").get(null);
    }
    catch (NoSuchFieldException e) {
      var constructor = cl.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
  }
}
