package app.graphml.creation;

/**
 * Serializer that handles the specialized attributes of the class <code>SplineEdge</code>
 */
public class SplineEdgeSerializer extends BaseEdgeSerializer {

  /**
   * The yFiles specific value for the GraphML namespace.
   */
  public static final String YFILES_GRAPHML_NS = "http://www.yworks.com/xml/graphml";

  public static int defaultSegments;

  public String getTypeName() {
    return "SplineEdge";
  }

  public String getNamespace() {
    return YFILES_GRAPHML_NS;
  }

  public Class getEdgeClass() {
    // The class is looked up by name once and cached; a missing class fails with
    // NoClassDefFoundError.
    return splineEdgeClass != null ? splineEdgeClass : (splineEdgeClass = loadClassByName("geometry.SplineEdge"));
  }

  /**
   * Converts the checked lookup failure into an error so getEdgeClass can stay free of checked
   * exceptions.
   */
  static Class loadClassByName(String name) {
    try {
      return Class.forName(name);
    } catch ( ClassNotFoundException cnfe ) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  static Class splineEdgeClass;

}
