/*
 * Maps the type name "ProxyAutoBoundsNode" to its node class, which getNodeClass loads by name on
 * its first call and caches in a static field for later calls.
 */
package app.graphml.creation;

/**
 * Serializes the specialized <code>ProxyAutoBoundsNode</code> class.
 */
public class ProxyAutoBoundsNodeSerializer extends BaseNodeSerializer {

  public String getTypeName() {
    return "ProxyAutoBoundsNode";
  }

  public Class getNodeClass() {
    return proxyNodeClass != null ? proxyNodeClass : (proxyNodeClass = loadClassByName("geometry.ProxyAutoBoundsNode"));
  }

  static Class loadClassByName(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException cnfe){
      // Rethrown as an unchecked error, so getNodeClass needs no throws clause.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  public static boolean autoBoundsEnabled;

  static Class proxyNodeClass;
}
